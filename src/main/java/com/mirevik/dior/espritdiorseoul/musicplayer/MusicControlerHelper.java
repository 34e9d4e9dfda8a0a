package com.mirevik.dior.espritdiorseoul.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mirevik.dior.espritdiorseoul.R;

import java.io.IOException;

/**
 * Binds the owner activity's player buttons to a MediaPlayer kept here. The Handler is created on
 * the constructing thread, so posted UI updates run there.
 */
public class MusicControlerHelper {
	
	final String  TAG ="MusicControler";
	

    Activity mOwner; //The owner activity
    
    /**
     * The UI Buttons after it has been inflated in the view
     */
    Button mPlayButton;
    Button mRewindButton;
    Button mStopButton;
    ProgressBar mProgress;
    Button mTimeButton;
    Button mElapsedButton;
    
    Thread mProgressThread;

    Uri nextUri;

    /**
     * The system playback command (when paused : 
     * if the command stop has been sent, the position is set to zero);
     * else, the position is updated by a call to getCurrentPosition()
     */
    int pausedAt = 0;
    
    

 	private Handler mHandler = new Handler();
 	
 	//The media player played in the progressBar
 	MediaPlayer mPlayer = null;
     
    /**
     * Click handler for the player buttons
     */
	View.OnClickListener mClickListener;
	
	
	/**
	 * The event handlers on onPrepared(mPlayer),onCompletion(),onErrorListener() 
	 */
	MediaPlayer.OnPreparedListener mOnPreparedListener;
	MediaPlayer.OnCompletionListener mOnCompletionListener;
	MediaPlayer.OnErrorListener mOnErrorListener;
	
	public int getProgression()
    {
        int progression = 0;
        if ( getCurrentState() == MusicService.State.Playing) {
 		    // Integer percent of the track. For example, 45000 ms of 180000 ms gives 4500000 /
 		    // 180000 = 25. This is 0 unless playing.
 		    progression = mPlayer.getCurrentPosition()*100 / mPlayer.getDuration();
    	    Log.v(TAG,"progression: "+progression+"%");
        }
        Log.v(TAG,"getProgression():"+progression);
        return progression;
        
    }
    
    
    public  int getDuration()
    {
    	int duration = 0;
    	
    	  if ( getCurrentState() == MusicService.State.Playing) {
    		  duration = mPlayer.getDuration();
    	  }

    	  Log.v(TAG,"getDuration():"+duration);
		  return duration ;
    }
    
    public  int getCurrentTime()
    {
    	int currentTime= 0 ;
    	
    	  if ( getCurrentState() == MusicService.State.Playing)
    		  currentTime = mPlayer.getCurrentPosition();

    	  Log.v(TAG,"getCurrentTime():"+currentTime);
		  return currentTime ;
    }
    
    void relaxResources(boolean releaseMediaPlayer) {
    	Log.v(TAG,"relaxResources()");
    	
    	// With false nothing is released, so the player can be reused. With true the player is
    	// reset before release and the field is cleared, so the next play() sees Stopped; its
    	// progress ticker ends too, and the next prepare starts a new one.
    	if (releaseMediaPlayer && mPlayer != null) {
    		if (mProgressThread != null) mProgressThread.interrupt();
    		mPlayer.reset();
    		mPlayer.release();
    		mPlayer = null;
    	}
	}

	void configAndStartMediaPlayer() {
        Log.v(TAG,"configAndStartMediaPlayer()");
        // Starting only when not already playing makes repeated calls harmless.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

	public void pause() {

        Log.v(TAG, "processPauseRequest()");
        if  ( getCurrentState() == MusicService.State.Playing) {
            mPlayer.pause();
            relaxResources(false); // while paused, we don't need to release the media player
           // The position is read after pausing, so play() can seek back to it.
           pausedAt = mPlayer.getCurrentPosition();

        }

    }

    public boolean isPaused(){

        return (pausedAt == 0)? false : true ;

    }
    
    public void play()
    {
       // The order matters. getCurrentState() reports Paused whenever pausedAt is nonzero, so
       // resume is checked first. Otherwise, a stopped player reloads nextUri and a prepared one
       // is started.
       if (isPaused()){
            //progressing to music
            mPlayer.seekTo(pausedAt);
            mPlayer.start();

            pausedAt = 0;

        }
       else if (getCurrentState() == MusicService.State.Stopped ) {

           // nextUri must already be set through setNextUri. playNextSong loads nextUri itself and
           // uses the path only for logging.
           playNextSong(nextUri.getPath());
           pausedAt = 0;

        }
        else {
    	   configAndStartMediaPlayer();
       }
   }
    
    /** Called when user clicks the Stop button */
    public void stop() {
			Log.d(TAG, "OnClickListener:OnClick: Intent ACTION_STOP");
			processStopRequest();
            // Clearing pausedAt sends the next play() down the Stopped branch, which reloads the
            // track.
            pausedAt =0;
    }

    void processStopRequest() {
		relaxResources(true);

	}
    
    /**
     * This hands the URI to the service; this helper's own player is not touched.
     */
    public void play(Uri uri) {
        Log.d(TAG, "OnClickListener:OnClick: Intent ACTION_URL");
        //play a new sound/music URL input by the user
        Intent i = new Intent("com.mirevik.dior.espritdiorseoul.musicplayer.action.URL");
        i.setData(uri);
        mOwner.startService(i);
    }
    
    /** Called when user clicks the Rewind button */
    public void rewind() {
        Log.d(TAG, "OnClickListener:OnClick: Intent ACTION_REWIND");
        //click on Rewind
        processRewindRequest();
    }

    public void setNextUri(Uri uri) {
         nextUri = uri;
    }


    void processRewindRequest() {

    	  Log.v(TAG, "processRewindRequest()");
	  // No track is loaded before the first play, nor after a stop or an error: nothing to rewind.
	  if (mPlayer == null) return;
	  
	  // This is in milliseconds. From 40000 the new position is 25000; from 9000 it is -6000,
	  // which is clamped to 0.
	  int rewindTime = 15000;
 

	  int currentPos = mPlayer.getCurrentPosition();

	  int newPos = currentPos-rewindTime; 

	  
	  if (newPos < 0) newPos = 0;

	  mPlayer.seekTo(newPos);

	  Log.v(TAG, "rewinding: "+rewindTime+" ms");

	}

    public MusicControlerHelper(Activity owner)
	{

        mOwner =owner;

        mPlayButton = (Button)mOwner.findViewById(R.id.buttonPlay);
        mRewindButton = (Button)mOwner.findViewById(R.id.buttonback);
        mStopButton = (Button)mOwner.findViewById(R.id.buttonStop);
        mProgress =(ProgressBar)mOwner.findViewById(R.id.progressBar1);
        mTimeButton = (Button)mOwner.findViewById(R.id.buttontime);
        mElapsedButton = (Button)mOwner.findViewById(R.id.buttonelapsed);
        
        /**
         * Listen to buttons clicks
         */
        mClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View target) {
                if ( target == mPlayButton ) 
				{

                }else if ( target == mRewindButton )
				{
					// A paused player is resumed first, so the rewind applies to a running track.
					if (isPaused())
					{
						play();
						mStopButton.setBackgroundResource(R.drawable.btt_hd_stop); // notify the stop button that, the play button is pressed
					}
					SystemClock.sleep(500);
					rewind();

				}else if (target==mStopButton)
				{
					// This button toggles pause and resume. It shows the stop icon while playing
					// and the play icon while paused.
					if (isPaused()) {
						play();
						mStopButton.setBackgroundResource(R.drawable.btt_hd_stop);
					} else {
						pause();
						mStopButton.setBackgroundResource(R.drawable.btt_hd_play);
					}

				}
			}
		}; //END OF CLICKHANDLER
		
		//START OF onPreparedListener : when mPlayer.prepareAsync is over
		mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {

				 // A new ticker starts on each prepare and updates every 500 ms until interrupted.
				 // Views are only touched inside the posted Runnable.
				 mProgressThread = new Thread(new Runnable(){

                                  @Override
                                  public void run() {
                                      while(!Thread.interrupted())
                                      { try {
                                          Thread.sleep(500);
                                      } catch (InterruptedException e) {
                                          e.printStackTrace();
                                          // restore the flag cleared by sleep() so the loop ends
                                          Thread.currentThread().interrupt();
                                      }
                                          mHandler.post(new Runnable(){

                                              @Override
                                              public void run() {
                                                  if (getCurrentState() == MusicService.State.Playing) {
                                                      // update progression percentage and time
                                                      int progression = getProgression();
                                                      mProgress.setProgress(progression);
                                                      int currentTime = getCurrentTime();
                                                      int duration = getDuration();
                                                      // minutes:seconds counted from the milliseconds, whatever the time zone
                                                      mElapsedButton.setText(String.format("%1$d:%2$02d", currentTime / 60000, currentTime / 1000 % 60));
                                                      mTimeButton.setText(String.format("%1$d:%2$02d", duration / 60000, duration / 1000 % 60));



                                                  }

                                              }


                                          });

                                      }



                                      Log.i(TAG, ":mProgressThread: progression thread interrupted");

                                  }
                              }

                 ); //end runnable

                mProgressThread.start();
                // With prepareAsync, playback can only start here, once preparation has finished.
                configAndStartMediaPlayer();

			}
		};
		// END OF onPreparedListener

        
        /* START OF MediaPlayer.OnCompletionListener */
        mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                Log.v(TAG,"onCompletion()");
                // Stops the ticker started in onPrepared, then swaps the player view back for the
                // play button.
                mProgressThread.interrupt();
                mPlayButton.setVisibility(View.VISIBLE);
                mOwner.findViewById(R.id.audioPlayer).setVisibility(View.GONE);
            }
        };
        /* END OF MediaPlayer.OnCompletionListener */
        
        /* START OF MediaPlayer.OnErrorListener */
        mOnErrorListener= new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer player, int what, int extra) {
            	Log.v(TAG,"onError()");
                Toast.makeText(mOwner.getApplicationContext(), "Media player error! Resetting.",
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
                
                // Returning true keeps MediaPlayer from calling onCompletion afterwards.
                relaxResources(true); 
                
                return true; // true indicates we handled the error
            }
        };
        /* END OF MediaPlayer.OnErrorListener */
		
		 
		  
	  // START SETUP LISTENER : set click listner
		mPlayButton.setOnClickListener (mClickListener);
		mRewindButton.setOnClickListener (mClickListener);
		mStopButton.setOnClickListener(mClickListener);
	  // END SETUP LISTENER

	  
	}

    void createMediaPlayerIfNeeded() {

        Log.v(TAG,"createMediaPlayerIfNeeded()");

        if (mPlayer == null) {

            mPlayer = new MediaPlayer();

            // Keeps the CPU running during playback with the screen off. This needs the WAKE_LOCK
            // permission.
            mPlayer.setWakeMode(mOwner.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mPlayer.setOnPreparedListener(mOnPreparedListener);
            mPlayer.setOnCompletionListener(mOnCompletionListener);
            mPlayer.setOnErrorListener(mOnErrorListener);
        }
        else {

            // A reused player keeps its listeners. reset() returns it to Idle so that
            // setDataSource is allowed again.
            mPlayer.reset();
        }



	}


    public void onStop() {

    }

    /**
     * Get the current State of the mediaPlayer {@link com.mirevik.dior.espritdiorseoul.musicplayer.MusicService.State}
     * @return Current {@link com.mirevik.dior.espritdiorseoul.musicplayer.MusicService.State}
     */
    public MusicService.State getCurrentState() {

        // A null player counts as Stopped. A nonzero pausedAt wins over isPlaying(). A prepared
        // player that has not started yet also reads as Stopped.
        return (mPlayer != null ) ? (
                    (isPaused()) ? MusicService.State.Paused : (mPlayer.isPlaying()) ? MusicService.State.Playing : MusicService.State.Stopped

        ) :   MusicService.State.Stopped;
    }

    public void playNextSong(String manualUrl) {
        Log.v(TAG, "playNextSong(" + manualUrl + ")");

        relaxResources(false); // release everything except MediaPlayer
        try {

            createMediaPlayerIfNeeded();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            //set data source using a fileUri
            mPlayer.setDataSource(mOwner.getApplicationContext(),nextUri);

            mPlayer.prepareAsync(); // prepare async to not block main thread in onPrepared when the song is ready

        }
        catch (IOException ex) {
            // prepareAsync is skipped, so no listener fires: the failure goes to the error
            // listener, which tells the user and releases the player.
            Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
            mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }

    }
}
