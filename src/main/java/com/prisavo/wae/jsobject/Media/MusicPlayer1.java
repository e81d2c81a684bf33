/*
 * Exposes an Android MediaPlayer to script code through a JS-bridge object and reports player
 * events back with MessageManager.sendMessage under this object's objectId as "Completion",
 * "Prepared", "SeekComplete" or "Error". setDataSource (also reached through play) is the only
 * place that builds the player; it plays from one URL and starts playback as soon as asynchronous
 * preparation ends. Most other methods only pass through to that player, and they log a warning
 * and do nothing while it is null. The volume methods act on the system music stream through the
 * application's AudioManager, not on the player. When WaeSettings enables it, start, stop and a
 * new source briefly mute that stream and restore it 500 ms later.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

public class MusicPlayer1 extends WaeAbstractJsObject{
	private MediaPlayer mMediaPlayer;
	/**
	 * Copied from WaeSettings once in init, so later changes to the setting are not seen by this
	 * object.
	 */
	boolean useMuteOnPlayer = false;
	/**
	 * Delay in milliseconds before checkMuteOnPlayer posts setSoundOn to undo its mute.
	 */
	int delayMuteBackMS = 500;
	Handler muteHandler = null;
	Runnable muteBackTask = null;
	private Context context = null;
	String url = "";
	/**
	 * Runs before any playback call and supplies the Context that setDataSource needs for Uri
	 * sources.
	 */
	protected void init () {
		context = view.activity;
		useMuteOnPlayer = WaeSettings.useMuteOnPlayer;
	}
	
	/**
	 * Mutes the music stream now and posts setSoundOn 500 ms later. For example, a call at t=0 is
	 * silent until t=500. The Handler is bound to the calling thread's Looper the first time it is
	 * created. Each call posts one more restore without cancelling earlier ones.
	 */
	void checkMuteOnPlayer() {
		if (!useMuteOnPlayer) {
			return;
		}
		
		if (null == muteHandler) {
			muteHandler = new Handler();
			muteBackTask = new Runnable() {
				public void run() {
					setSoundOn();
				}
			};
		}
		
		// The Handler is created even when no player exists yet, but nothing is muted in that
		// case.
		if (null == mMediaPlayer) {
			return;
		}
		
		setSoundOff();
		
		muteHandler.postDelayed(muteBackTask, delayMuteBackMS);
	}
	
	/**
	 * Same as setDataSource: it builds the player if needed and starts playback once prepared.
	 */
	public void play(String url) {
		this.setDataSource(url);
	} 
	
	/**
	 * Only records the URL. The player itself is created by setDataSource.
	 */
	public void create(String url) {
		this.url = url;
	}
	
	 /**
     * Sets the data source (file-path or http/rtsp URL) to use and starts playback once prepared.
     *
     * @param url the path of the file, or the http/rtsp URL of the stream you want to play
     */
    public void setDataSource(String url)
	{	
		this.url =url;
		try{
			if (null==mMediaPlayer) {
				mMediaPlayer = new MediaPlayer();
			}
			// stop and reset bring a reused player back to idle, the only state in which
			// setDataSource is allowed.
			mMediaPlayer.stop() ;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(context,Uri.parse(url));
			mMediaPlayer.setOnCompletionListener(new MusicOnCompletionListener());
			// This listener starts playback on prepare and replaces any listener installed by
			// setOnPreparedListener. As a result, "Prepared" is not reported for this source
			// unless setOnPreparedListener is called again afterwards.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			
				@Override
				public void onPrepared(MediaPlayer mp) {
					mMediaPlayer.start();
				}
			});
			mMediaPlayer.prepareAsync();
			checkMuteOnPlayer();
			// Returning here skips the message below. Any of the four caught exceptions falls
			// through and reports a plain "Error".
			return;
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		 MessageManager.sendMessage(view, objectId, "Error");
	}
    
    class  MusicOnCompletionListener implements MediaPlayer.OnCompletionListener{

		@Override
		public void onCompletion(MediaPlayer mp) {
			MessageManager.sendMessage(view, objectId, "Completion");
		}}
	
    /**
     * Blocks the caller until the player is prepared. It is only valid after a data source has
     * been set.
     */
    public void prepare(){
    	try {
    		if (null==mMediaPlayer) {
    			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
    			return;
    		}
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void prepareAsync(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	public boolean isPlaying(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return false;
		}
		return mMediaPlayer.isPlaying();
	}
	public void start(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		
		try {
			// Mutes briefly before starting so that the start is silent for delayMuteBackMS.
			checkMuteOnPlayer();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	public void stop(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			checkMuteOnPlayer();
			mMediaPlayer.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	public void pause() {
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.pause() ;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	public int getCurrentPosition() {
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return 0;
		}
		return mMediaPlayer.getCurrentPosition();
	}
	public int getDuration() {
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return 0;
		}
		return mMediaPlayer.getDuration() ;
	}
	public void seekTo(int msec){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.seekTo(msec);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Nulling the field makes later calls hit the null guard until setDataSource builds a new
	 * player.
	 */
	public void release(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
        mMediaPlayer.release() ;  
        mMediaPlayer = null ;  
	}
	public void reset(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.reset() ;
	} 
	public void setScreenOnWhilePlaying(boolean screenOn){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setScreenOnWhilePlaying(screenOn) ;
	} 
	public void setAudioStreamType(int streamtype){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setAudioStreamType(streamtype) ;
	} 
	public boolean isLooping(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return false;
		}
		return mMediaPlayer.isLooping();
	} 
	public void setLooping(boolean islooping){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setLooping(islooping);
	} 
	public void setVolume(float leftVolume, float rightVolume){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setVolume(leftVolume, rightVolume) ;
	} 
	
	/**
	 * Replaces the auto-start listener from setDataSource, so after this call a prepared player
	 * waits for start().
	 */
	public void setOnPreparedListener(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		MediaPlayer.OnPreparedListener oPreparedListener = new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {	
				MessageManager.sendMessage(view, objectId, "Prepared");
			}
		};
		mMediaPlayer.setOnPreparedListener(oPreparedListener);
	} 
	
	public void setOnCompletionListener(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		MediaPlayer.OnCompletionListener oCompletionListener = new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				MessageManager.sendMessage(view, objectId, "Completion");
				
			}
		};
		mMediaPlayer.setOnCompletionListener(oCompletionListener);
	} 
	public void setOnSeekCompleteListener(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				MessageManager.sendMessage(view, objectId, "SeekComplete");	
			}
			
		});
	} 
	
	/**
	 * Returning false makes MediaPlayer go on to call its OnCompletionListener, so an "Error"
	 * message is followed by "Completion".
	 */
	public void setOnErrorListener(){
		if (null==mMediaPlayer) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				MessageManager.sendMessage(view, objectId, "Error",what,extra);
				return false;
			}
		});
	} 
	

	/**
	 * Stops only when playing, then releases the player. Any exception is logged, and the field is
	 * still nulled afterwards.
	 */
	public void destory() {
		super.destory();
		if (null!=mMediaPlayer) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		mMediaPlayer =null;
	} 
	
	/**
	 * Relies on the garbage collector to call destory if the owner never did.
	 */
	protected void finalize() throws Throwable
	{
		this.destory();		
		super.finalize();
	}
	

	
	//音频音量
	//当前	音量

	private int curVolumeIndex = 0;

	/**
	 * Returns the system music-stream level, not the player's own left/right volume. Each null
	 * step in the view chain returns 0.
	 */
	public  int getVolume() {
		if(null == view || null == view.activity) {
			return 0;
		}
		if(view.activity.application == null ){
			return 0;
		}
		if(view.activity.application.audioManager == null) {
			return 0;
		}
		return view.activity.application.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
	}

	//最大
	public  int getMaxVolume() {
		if(view.activity.application == null )
			return 0;
		if(view.activity.application.audioManager == null)
			return 0;

		return  view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}


	//增加
	public  void turnUpVolume() {
		if(view.activity.application == null )
			return ;
		if(view.activity.application.audioManager == null)
			return ;

		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume()+1, 0);
	}
	//减小
	public  void turnDownVolume() {
		if(view.activity.application == null )
			return ;
		if(view.activity.application.audioManager == null)
			return ;

		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume()-1, 0);
	}
	//设置
	public  void  setVolume (int  vol ) {
		if(view.activity.application == null )
			return ;
		if(view.activity.application.audioManager == null)
			return ;

		if ( vol > getMaxVolume() ) {
			vol = getMaxVolume() ;
		} else if ( vol<0){
			vol = 0 ;
		}
		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
	//设置
	public  void  setVolumeWithPercentage (int  percentage ) {
		if ( percentage < 0 ) {
			percentage = 0 ;
		}
		if(view.activity.application == null )
			return ;
		if(view.activity.application.audioManager == null)
			return ;

			view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getMaxVolume()*percentage/100, 0);
	}

	// setSoundOff
	public void setSoundOff(){
		if(view.activity.application == null )
			return ;
		if(view.activity.application.audioManager == null)
			return ;

		// Saves the level so setSoundOn can restore it. A second call while already muted keeps
		// the level saved by the first.
		int volume = getVolume();
		if (volume > 0) {
			curVolumeIndex = volume;
		}
		// Both the level and the mute flag are set, and setSoundOn clears both.
		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
	}

	// setSoundOn
	public void setSoundOn(){
		if(view.activity.application == null )
			return ;
		if(view.activity.application.audioManager == null)
			return ;

		if ( 0 == getVolume()) {
			if ( 0 == curVolumeIndex) {
				curVolumeIndex = 9;
			}
			view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,curVolumeIndex, 0); // suppose curVolumeIndex is normal value;
			view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
		}
	}
}
