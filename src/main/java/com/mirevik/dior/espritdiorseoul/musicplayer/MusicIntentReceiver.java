/*
 * Turns two system broadcasts into service action intents. When audio is becoming noisy, as when
 * headphones are unplugged, it shows a toast and sends PAUSE. For a media-button broadcast it
 * reads the key event and maps its key code to PLAY, PAUSE, TOGGLE_PLAYBACK, STOP, SKIP or REWIND.
 */
package com.mirevik.dior.espritdiorseoul.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class MusicIntentReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(
				android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// ask the service to pause playback
	
			Toast.makeText(ctx, "Headphones disconnected.",
	                Toast.LENGTH_SHORT).show();
			ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.PAUSE"));
		}
	    else if (intent.getAction().equals(
				Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			 // A press arrives as a down event and then an up event, so acting only on key-down
			 // sends one intent per press.
			 if (event.getAction() != KeyEvent.ACTION_DOWN)
				 return;
			 switch (event.getKeyCode()) {
				 case KeyEvent.KEYCODE_MEDIA_PLAY:
					 ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.PLAY"));
					 break;
				 case KeyEvent.KEYCODE_MEDIA_PAUSE:
					 ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.PAUSE"));
					 break;
				 // The headset hook and play/pause keys both fall through to the same toggle
				 // action.
				 case KeyEvent.KEYCODE_HEADSETHOOK:
				 case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					 ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.TOGGLE_PLAYBACK"));
					 break;
				 case KeyEvent.KEYCODE_MEDIA_STOP:
					 ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.STOP"));
					 break;
				 case KeyEvent.KEYCODE_MEDIA_NEXT:
					 ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.SKIP"));
					 break;
				 // The previous-track key is mapped to the REWIND action, not to a previous-song
				 // action.
				 case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					 ctx.startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.REWIND"));
				     // Key codes not listed here match no case and send nothing.
				     break;
			} 
		}
	}
}
