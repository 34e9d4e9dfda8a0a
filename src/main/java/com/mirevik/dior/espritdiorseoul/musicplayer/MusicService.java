/*
 * Runs a single-track audio player as a started service. onStartCommand turns each intent's action
 * into a call on the process*Request methods, which drive mPlayer and move the shared mState among
 * Stopped, Playing and Paused. playUri builds a new MediaPlayer and prepares it asynchronously,
 * and onPrepared then starts it, so Playing is set only once the player is ready. relaxResources
 * releases the player and sets Stopped; stopping, completion, errors and destruction all go
 * through it. mUri outlives the player, so a later play request can rebuild the player from it.
 */
package com.mirevik.dior.espritdiorseoul.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the URI sent with ACTION_URL and acts on the player actions that MainActivity,
 * MusicIntentReceiver and MusicControlerHelper send. There is one item and no queue.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    final String TAG = "MusicService";

    public static final String ACTION_URL = "com.mirevik.dior.espritdiorseoul.musicplayer.action.URL";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.mirevik.dior.espritdiorseoul.musicplayer.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "com.mirevik.dior.espritdiorseoul.musicplayer.action.PLAY";
    public static final String ACTION_PAUSE = "com.mirevik.dior.espritdiorseoul.musicplayer.action.PAUSE";
    public static final String ACTION_STOP = "com.mirevik.dior.espritdiorseoul.musicplayer.action.STOP";
    public static final String ACTION_SKIP = "com.mirevik.dior.espritdiorseoul.musicplayer.action.SKIP";
    public static final String ACTION_REWIND = "com.mirevik.dior.espritdiorseoul.musicplayer.action.REWIND";

    public enum State {
        Stopped, Playing, Paused
    }

    /**
     * Stays Stopped while a new player is preparing, because playUri resets it through
     * relaxResources and only onPrepared sets Playing.
     */
    State mState = State.Stopped;

    /**
     * Set whenever mState is Playing or Paused, so the pause, resume and rewind paths, which act
     * only in those states, never meet a null player.
     */
    MediaPlayer mPlayer = null;

    // The last URI sent with ACTION_URL, played again by PLAY once stopped
    Uri mUri = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Log.i(TAG, "onStartCommand(" + action + ")");
        // An unknown action matches no branch and changes nothing, but the service is still
        // started.
        if (ACTION_URL.equals(action)) {
            playUri(intent.getData());
        } else if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
            // Toggle pauses only from Playing; from Paused it resumes, and from Stopped it replays
            // mUri if there is one.
            if (mState == State.Playing)
                processPauseRequest();
            else
                processPlayRequest();
        } else if (ACTION_PLAY.equals(action)) {
            processPlayRequest();
        } else if (ACTION_PAUSE.equals(action)) {
            processPauseRequest();
        } else if (ACTION_STOP.equals(action) || ACTION_SKIP.equals(action)) {
            // SKIP: with a single item there is nothing to skip to, so it ends it
            processStopRequest();
        } else if (ACTION_REWIND.equals(action)) {
            processRewindRequest();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start intent arrives.
        return START_NOT_STICKY;
    }

    void processPlayRequest() {
        // Paused resumes the existing player at its position, and Stopped rebuilds the player from
        // mUri and plays from the start. Playing, or Stopped before any URI was sent, does
        // nothing.
        if (mState == State.Paused) {
            mPlayer.start();
            mState = State.Playing;
        } else if (mState == State.Stopped && mUri != null) {
            playUri(mUri);
        }
    }

    void processPauseRequest() {
        if (mState == State.Playing) {
            mPlayer.pause();
            mState = State.Paused;
        }
    }

    void processStopRequest() {
        // The player is released before stopSelf. The relaxResources in onDestroy then finds
        // mPlayer null and only sets the state again.
        relaxResources();
        stopSelf();
    }

    void processRewindRequest() {
        if (mState == State.Playing || mState == State.Paused) {
            // 15 s back, clamped at the start of the track
            int newPos = mPlayer.getCurrentPosition() - 15000;
            // Example: at 40 000 ms this seeks to 25 000; at 9 000 ms the difference is -6 000, so
            // it seeks to 0.
            mPlayer.seekTo(newPos < 0 ? 0 : newPos);
        }
    }

    /** Plays the given URI from the start; playback begins once the player is prepared. */
    void playUri(Uri uri) {
        // Drops any earlier player first, so a new URI interrupts what was playing and at most one
        // player exists.
        relaxResources();
        mUri = uri;
        mPlayer = new MediaPlayer();
        // Keeps the CPU running while audio plays with the screen off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(getApplicationContext(), uri);
            // Returns at once; onPrepared or onError arrives later through the listeners set
            // above.
            mPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.e(TAG, "IOException playing " + uri + ": " + ex.getMessage());
            // On a bad data source the player is released and the state stays Stopped. mUri is
            // kept, so a later PLAY tries the same URI again.
            relaxResources();
        }
    }

    /** Releases the player; the service is then Stopped. */
    void relaxResources() {
        if (mPlayer != null) {
            // Clearing the field afterwards is what marks the service as having no player.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        mState = State.Stopped;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mPlayer.start();
        mState = State.Playing;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The end of the only item stops the whole service.
        processStopRequest();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "Error: what=" + what + ", extra=" + extra);
        // After an error the player is released, and mUri stays for a later PLAY.
        relaxResources();
        return true; // handled: no onCompletion afterwards
    }

    @Override
    public void onDestroy() {
        relaxResources();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }
}
