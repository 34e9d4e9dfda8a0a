/*
 * Robolectric tests of the music player's three entry points: MainActivity's buttons, keys and URL
 * dialog, the broadcast receiver, and MusicService's playback states. The activity and the
 * receiver only start MusicService with an action. Robolectric records each start instead of
 * running the service, and nextServiceAction takes these records one at a time, oldest first. The
 * service test drives onStartCommand by hand on a service built by Robolectric, with
 * ShadowMediaPlayer supplying the media.
 */
package com.mirevik.dior.espritdiorseoul.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mirevik.dior.espritdiorseoul.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Installs DeviceServiceRule for every test in the class, so the app's implicit service intents
 * are not rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicPlayerTest.DeviceServiceRule.class)
public class MusicPlayerTest {

    /** A device refuses implicit service intents only from targetSdkVersion 21 on; Robolectric always does. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceServiceRule extends ShadowContextImpl {
        @Override
        @Implementation
        protected void validateServiceIntent(Intent service) {
            // For an app whose targetSdkVersion is below 21 the check is skipped, and startService
            // takes the implicit intent as it would on the device.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(service);
        }
    }

    /**
     * The application shared by the tests; its shadow keeps every startService call in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service intent started last, which the manifest's filter hands to MusicService. */
    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Taking the intent removes it from the queue. If the manifest's filter matched no
        // service, resolveService returns null and the test fails here.
        assertEquals(MusicService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return intent.getAction();
    }

    private void idle(long millis) {
        // idle(0) runs only tasks already due, such as a broadcast just sent; larger values also
        // move the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mediaKeysAndTheUrlDialogStartTheService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The back button only acts on a loaded track, so the state stays Stopped.
        activity.findViewById(R.id.buttonback).performClick(); // rewind with no track loaded does nothing
        assertEquals(MusicService.State.Stopped, activity.mControler.getCurrentState());
        // A media key is reported as handled and starts the toggle action; an ordinary key such as
        // A is not handled and starts nothing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals(MusicService.ACTION_TOGGLE_PLAYBACK, nextServiceAction());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.buttonPlay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1/tune.ogg");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // peek leaves the intent queued, so nextServiceAction can still take and resolve it while
        // its data is read from this reference.
        Intent url = shadowOf(app).peekNextStartedService();
        assertEquals(MusicService.ACTION_URL, nextServiceAction());
        assertEquals(Uri.parse("http://127.0.0.1/tune.ogg"), url.getData());
    }

    private void sendKey(int action, int keyCode) {
        // The broadcast goes through the application so the receiver declared in the manifest gets
        // it; idling delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        idle(0);
    }

    @Test
    public void receiverTurnsNoiseAndMediaKeysIntoServiceActions() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals(MusicService.ACTION_PAUSE, nextServiceAction());

        sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        // A key-up produces no service start; only key-down events are turned into actions.
        assertNull(shadowOf(app).getNextStartedService());
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(MusicService.ACTION_SKIP, nextServiceAction());
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(MusicService.ACTION_REWIND, nextServiceAction());
    }

    @Test
    public void servicePlaysTheUrlTogglesRewindsAndStops() {
        Uri tune = Uri.parse("http://127.0.0.1/tune.ogg");
        // Registers a 60000 ms track for this URI, prepared with no delay, so the shadow player
        // can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tune), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created directly, so the test can call onStartCommand with its own start ids and read
        // mState and mPlayer.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();

        service.onStartCommand(new Intent(MusicService.ACTION_URL, tune), 0, 1);
        // Idling delivers the prepared callback, which moves the service from preparing to
        // Playing.
        idle(0);
        assertEquals(MusicService.State.Playing, service.mState);
        service.onStartCommand(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK), 0, 2);
        assertEquals(MusicService.State.Paused, service.mState);
        service.onStartCommand(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK), 0, 3);
        assertEquals(MusicService.State.Playing, service.mState);

        // Lets twenty seconds of playback pass before the rewind; the idle after it lets the seek
        // finish, so the asserted position is final.
        idle(20000);
        service.onStartCommand(new Intent(MusicService.ACTION_REWIND), 0, 4);
        idle(0);
        assertEquals(5000, service.mPlayer.getCurrentPosition());

        // Stopping releases the player, leaving mPlayer null, and the service stops itself.
        service.onStartCommand(new Intent(MusicService.ACTION_STOP), 0, 5);
        assertEquals(MusicService.State.Stopped, service.mState);
        assertNull(service.mPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
