/*
 * Sets up the music player screen and hands its buttons to a MusicControlerHelper bound to this
 * activity. Tapping Play opens a dialog pre-filled with SUGGESTED_URL; confirming it sends a URL
 * action intent carrying the typed URI through startService. The play/pause and headset-hook keys
 * send a toggle-playback action the same way. onStop forwards to the helper.
 */
package com.mirevik.dior.espritdiorseoul.musicplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.mirevik.dior.espritdiorseoul.R;

public class MainActivity extends Activity {

    final String SUGGESTED_URL= "http://www.vorbis.com/music/Epoq-Lepidoptera.ogg";

    final String TAG = "MainActivity";

    MusicControlerHelper mControler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicplayer_main);

        Log.i(TAG, "onCreate() ");

	// The helper looks up its buttons by id, so it must be built after setContentView, or those
	// lookups would find nothing.
	mControler = new MusicControlerHelper(this);
	// The helper's constructor already attached its own listener to this button; setting this one
	// afterwards replaces it, so Play opens the URL dialog.
	findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
		public void onClick(View btnPlay) {
			showUrlDialog();
		}
	});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart() ");
	}

	@Override
	protected void onStop() {
		super.onStop();
	
		Log.i(TAG, "onStop() ");
		mControler.onStop(); 
	}

	
	/** Shows a dialog box that lets the user type in a URL manually. */
	void showUrlDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Manual Input");
		alertBuilder.setMessage("Enter a URL (must be http://)");
		final EditText input = new EditText(this);
		alertBuilder.setView(input);
		input.setText(SUGGESTED_URL);
		alertBuilder.setPositiveButton("Play!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.URL");
				// The text is parsed as typed, so an edited or cleared field is sent exactly as
				// entered.
				Uri uri = Uri.parse(input.getText().toString());
				i.setData(uri);
				startService(i);
			}
		});
		alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alertBuilder.show();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				startService(new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.TOGGLE_PLAYBACK"));
				handled = true;
				break;
			default: break;
		}
		// Returning true consumes the handled keys; any other key, such as Back, still gets the
		// default handling.
		return handled || super.onKeyDown(keyCode, event);
	}

}
