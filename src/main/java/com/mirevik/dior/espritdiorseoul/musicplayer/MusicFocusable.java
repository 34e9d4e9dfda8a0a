package com.mirevik.dior.espritdiorseoul.musicplayer;

/**
 * Receives audio focus-related events.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();
    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
