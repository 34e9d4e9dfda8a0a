/*
 * Plays full screen the video whose path arrives in the intent extra named path, and closes itself
 * when playback completes, when the screen is touched, or when the path is missing or empty. A new
 * intent sent to the running activity switches to its path and resets the retry count. An unknown
 * error caused by a timeout or by I/O gets one reload before the error is left to the view's
 * default handling.
 */
package com.mirevik.dior.espritdiorseoul;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

public class FullscreenPlaybackActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, MediaPlayer.OnErrorListener {

	private VideoView mVideoViewer;
	/**
	 * Reload attempts made for the current path; reset to zero for each new path.
	 */
	private int retries;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_playback);
        
        Bundle extras = getIntent().getExtras();
        String vUrl = "";
    	if (extras != null) vUrl = extras.getString("path"); 
    	retries = 0;        

 		mVideoViewer = (VideoView) findViewById(R.id.videoviewer);
		mVideoViewer.setOnCompletionListener(this);
		mVideoViewer.setOnPreparedListener(this);
		mVideoViewer.setOnTouchListener(this);
		mVideoViewer.setOnErrorListener(this);
		
		if (playFile(vUrl)) mVideoViewer.start();
    }
    
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        
        Bundle extras = getIntent().getExtras();
        String vUrl = "";
    	if (extras != null) vUrl = extras.getString("path"); 
        retries = 0;
		
		playFile(vUrl);
	}
	
	/**
	 * When the path is null or empty, stops playback, finishes the activity and returns false;
	 * otherwise it remembers the path for reloads and loads it, and the caller decides whether to
	 * start.
	 */
	private boolean playFile(String vUrl) {
		if (vUrl == null || vUrl.isEmpty())
		{	
    		this.stopPlaying();
    		return false;
    	}
		this.vUrl = vUrl;
    	mVideoViewer.setVideoPath(vUrl);
    	return true;
	}

	public void stopPlaying() {
		mVideoViewer.stopPlayback();
		finish();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		System.out.println("FullscreenPlaybackActivity onCompletion");
		finish();
	}

	private String vUrl;
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) 
	{
		System.out.println("FullscreenPlaybackActivity onError " + what + " : " + extra);
		//MEDIA_ERROR_UNKNOWN the media framework does not know the error
		
		// inexplicably, MediaPlayer sometimes triggers these errors and loops them in the background, while the video remains stuck - 
		// so load it again once; the view's error state dropped the request to play, so ask again
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT || extra == MediaPlayer.MEDIA_ERROR_IO))
		{
			retries++;
			// The first matching error sets retries to 1 and reloads; the second sets it to 2 and
			// falls through to return false.
			if (retries < 2)
			{
				System.out.println("FullscreenPlaybackActivity retrying");
					if (playFile(vUrl)) mVideoViewer.start();
					return true;
			}
			else System.out.println("FullscreenPlaybackActivity giving up");
		}
		
		return false;
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Any touch on the video stops playback and closes the activity; returning true consumes
		// the event.
		v.performClick();
		this.stopPlaying();
		return true;
	}

	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
	}

}
