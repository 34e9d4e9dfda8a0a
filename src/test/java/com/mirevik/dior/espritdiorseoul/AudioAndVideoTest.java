/*
 * Tests a point's audio commentary through MusicControlerHelper, and the fullscreen video
 * activity, on the loaded app from LoadedApp. ShadowMediaPlayer is given the audio file's length,
 * so the service's player prepares and plays in looper time. The tests advance that time with idle
 * and read the player state through the helper. The video test goes from the point's video entry
 * to FullscreenPlaybackActivity and checks how it handles errors, completion, a touch and a
 * missing path.
 */
package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.mirevik.dior.espritdiorseoul.musicplayer.MusicControlerHelper;
import com.mirevik.dior.espritdiorseoul.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioAndVideoTest extends LoadedApp {

    /** Opens the point and gives the device's media player its audio, one minute long. */
    private MusicControlerHelper openPointWithAudio(int pointId) {
        activity.goToNumero(pointId);
        // %02d pads the id to two digits to match the package's folder names: point 2 gives
        // /point02/audio.mp3 under the files directory.
        Uri audio = Uri.parse(activity.getFilesDir() + String.format("/point%02d/audio.mp3", pointId));
        // Without this info the shadow player has no media for the source. 60000 is the duration
        // in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(), audio),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return activity.mControler;
    }

    private int icon(int id) {
        // Reads which drawable resource the background was made from, to tell the play icon from
        // the stop icon.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void audioCommentaryPlaysPausesRewindsAndEnds() throws Exception {
        MusicControlerHelper player = openPointWithAudio(2);
        click(R.id.buttonPlay);
        assertEquals(View.VISIBLE, view(R.id.audioPlayer).getVisibility());
        assertEquals(MusicService.State.Playing, player.getCurrentState());

        // Looper time moves playback on, and the real sleep lets the progress thread post its
        // update, which the next idle runs.
        idle(9500);
        Thread.sleep(700); // the progress thread ticks every 500 ms
        idle(0);
        // 17 on the bar matches about 10 of 60 seconds, near 17 per cent.
        assertEquals(17, ((ProgressBar) view(R.id.progressBar1)).getProgress());
        assertEquals("0:10", ((Button) view(R.id.buttonelapsed)).getText().toString());
        assertEquals("1:00", ((Button) view(R.id.buttontime)).getText().toString());

        // The same button toggles: the first tap pauses and shows the play icon, and the second
        // resumes and shows the stop icon.
        click(R.id.buttonStop);
        assertEquals(MusicService.State.Paused, player.getCurrentState());
        assertEquals(R.drawable.btt_hd_play, icon(R.id.buttonStop));
        click(R.id.buttonStop);
        assertEquals(MusicService.State.Playing, player.getCurrentState());
        assertEquals(R.drawable.btt_hd_stop, icon(R.id.buttonStop));

        // Brings playback to 40 s whatever time the earlier steps took, so the rewind starts from
        // a known point: 40 000 - 15 000 = 25 000 ms, read back as 25.
        idle(40000 - player.getCurrentTime());
        view(R.id.buttonback).performClick();
        idle(0);
        assertEquals(25, player.getCurrentTime() / 1000);

        // 40 s more runs past the 60 s end, so completion stops the service and the player bar is
        // hidden again.
        idle(40000);
        assertEquals(View.GONE, view(R.id.audioPlayer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttonPlay).getVisibility());

        click(R.id.buttonPlay);
        assertEquals(MusicService.State.Playing, player.getCurrentState());
        // Changing point stops the previous point's audio.
        activity.goToNumero(3);
        assertEquals(MusicService.State.Stopped, player.getCurrentState());
    }

    @Test
    public void videoScreenPlaysFullscreenAndPausesTheAudio() {
        MusicControlerHelper player = openPointWithAudio(2);
        click(R.id.buttonPlay);
        ((LinearLayout) view(R.id.scrollLayout)).getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenPlaybackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getFilesDir() + "/point02/video.mp4", started.getStringExtra("path"));
        // Opening the video pauses the commentary rather than stopping it.
        assertEquals(MusicService.State.Paused, player.getCurrentState());

        FullscreenPlaybackActivity playback = Robolectric.buildActivity(FullscreenPlaybackActivity.class, started).setup().get();
        VideoView videoView = playback.findViewById(R.id.videoviewer);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(started.getStringExtra("path"), video.getVideoPath());
        MediaPlayer.OnErrorListener onError = video.getOnErrorListener();
        videoView.stopPlayback(); // a device's view stops on the error first
        // The first error is handled by reloading and playing again, so it returns true. The
        // second returns false, so the retry happens only once.
        assertTrue(onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState()); // reloaded and played again
        assertFalse(onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertFalse(playback.isFinishing());
        // The video's completion ends the activity.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(playback.isFinishing());

        FullscreenPlaybackActivity touched = Robolectric.buildActivity(FullscreenPlaybackActivity.class, started).setup().get();
        // A touch on the video closes it.
        touched.findViewById(R.id.videoviewer).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(touched.isFinishing());

        // Built without the path extra, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(FullscreenPlaybackActivity.class).setup().get().isFinishing());
    }
}
