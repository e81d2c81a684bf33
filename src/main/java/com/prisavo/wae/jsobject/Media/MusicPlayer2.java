/*
 * Runs a MediaPlayer on its own HandlerThread. Every public command becomes a Message to that
 * thread, so MediaPlayer calls made through these commands happen one at a time in order. Each
 * command first drops any command still queued, so only the latest one runs, and it also stops the
 * once-a-second position poll until a start, seek or prepare re-arms it. isPlaying, playtime and
 * duration are plain fields written on the worker thread and read directly by callers, so they can
 * lag behind the player. setUrl also arms a timeout that resets the player and reports
 * "Error","Timeout" if preparation takes longer than PlayTimeoutSeconds.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

public class MusicPlayer2 extends WaeAbstractJsObject {
	static class MusicPlayerInner{

		//message functions.
		public static final int F_SETURL = 4;
		public static final int F_PAUSE = 5;
		public static final int F_START = 6;
		public static final int F_SEEK = 7;
		public static final int F_STOP = 8;
		public static final int F_UPDATE = 9;
		public static final int F_RELEASE = 10;
		public static final int F_TIMEOUT = 11;

		/**
		 * Static, so setTimeout on any instance changes it for every instance. It is read only
		 * when a later setUrl schedules its timeout.
		 */
		public static int PlayTimeoutSeconds = 3;
		HandlerThread handlerThread = null;
		Handler handler = null;
		
		MusicPlayer2 player2Obj;
		MediaPlayer mMediaPlayer = null;
		
		/**
		 * duration stays -1 until onPrepared. playtime stays -1 until the first poll taken while
		 * playing.
		 */
		int duration = -1;
		int playtime = -1;
		boolean isPlaying = false;
		boolean isPaused = false;
		
		String murl = null;

		/**
		 * Holds the start time of the message being handled, or -1 while the thread is idle.
		 */
		long busyTime = -1l;

		/**
		 * The thread and Handler must exist before initMP, because the onPrepared listener uses
		 * the handler.
		 */
		public MusicPlayerInner(MusicPlayer2 owner){
			player2Obj = owner;
			handlerThread = new HandlerThread("MusicHandlerThread");
			handlerThread.start();		
			handler = new Handler(handlerThread.getLooper())
			{
				public void handleMessage(Message msg)
				{
					try{
					busyTime = System.currentTimeMillis();	
					switch(msg.what)
					{
						case F_SETURL:
							// A null or non-String URL is ignored without any message.
							if(null!=msg.obj&&msg.obj instanceof String)
								setUrl(msg.obj.toString());
							break;
						case F_START:
							start();
							// the command dropped the position poll; playing polls again
							sendEmptyMessageDelayed(F_UPDATE, 1000);
							break;
						case F_PAUSE:
							pause();
							break;
						case F_STOP:
							stop();
							break;
						case F_SEEK:
							seek(msg.arg1);
							sendEmptyMessageDelayed(F_UPDATE, 1000);
							break;
						case F_RELEASE:
							release();
							break;
						case F_UPDATE:
							// Only reads the position while playing.
							if(mMediaPlayer.isPlaying())
							{
								playtime = mMediaPlayer.getCurrentPosition();
							}
							// keep polling the play position every second
							Message poll = new Message();
							poll.what = F_UPDATE;
							// Reschedules itself every 1000 ms. playtime only changes while
							// playing, so it keeps the last position when paused. Removing
							// F_UPDATE stops this poll until the next onPrepared, start or seek.
							sendMessageDelayed(poll,1000);
							break;
						case F_TIMEOUT:
							// Arrives only when onPrepared has not removed it within the timeout.
							Log.d("MusicPlayer2", "MusicPlayer2 meet timeout!");
							// reset, unlike stop, is allowed while preparing and cancels it
							mMediaPlayer.reset();
							MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error", "Timeout");
							break;
					}	
					}
					catch(Exception ex){
						Log.d("MusicPlayer2","MusicPlayer2 meet Excettion on Internval Thread: "+ex.getLocalizedMessage());						
						ex.printStackTrace();
					}

					// A released player may not be asked, and would end the thread.
					if (msg.what != F_RELEASE) {
						isPlaying = mMediaPlayer.isPlaying();
					}
					busyTime = -1l;
				}
			};
			
			initMP();
		}
		
		/**
		 * On prepare, the listener cancels the timeout, records the duration, restarts the poll,
		 * and starts playback.
		 */
		private void initMP(){
			mMediaPlayer = new MediaPlayer();
			
			//Setting listeners.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("MusicPlayer2", "MusicPlayer2 onPrepared ");
					handler.removeMessages(F_TIMEOUT);
					duration = mp.getDuration();
					Message poll = new Message();
					poll.what = F_UPDATE;
					handler.removeMessages(poll.what);
					handler.sendMessageDelayed(poll,1000);

					mMediaPlayer.start();
					isPlaying = true;
				}
			});
			
		}
		
		private void start(){
			mMediaPlayer.start();
		}
		
		private void setUrl(String url)
		{	
			// Reports "Error" if the player is missing.
			if(null==mMediaPlayer)
			{
				MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error");
				return ;
			}
			
			try {
				mMediaPlayer.stop() ;
			} catch (IllegalStateException e) {
				// idle or still preparing: reset below is enough
			}
			mMediaPlayer.reset();

			try
			{
				mMediaPlayer.setDataSource(player2Obj.view.activity,Uri.parse(url));
				Log.d("MusicPlayer2", "MusicPlayer2 setDataSource Over ");
				mMediaPlayer.prepareAsync();
				Log.d("MusicPlayer2", "MusicPlayer2 setDataSource, wait prepared");
				// With the default of 3, the timeout fires 3000 ms after prepareAsync. Any older
				// pending timeout is removed first.
				Message m = new Message();
				m.what = F_TIMEOUT;
                handler.removeMessages(m.what);
				handler.sendMessageDelayed(m, 1000 * PlayTimeoutSeconds);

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
			
			 // Reached only when one of the calls above threw.
			 MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error");
		}
		
		private void pause() {
			mMediaPlayer.pause() ;
		}
		
		private void seek(int msec){
			mMediaPlayer.seekTo(msec);
		}
		
		private void stop(){
			mMediaPlayer.stop() ;
		}
		
		/**
		 * Quitting the Looper ends the thread, so messages sent after release are not handled.
		 */
		private void release(){
	        mMediaPlayer.stop() ;  
	        mMediaPlayer.reset();
	        mMediaPlayer.release();
	        handlerThread.getLooper().quit();
		}
	}
	
	MusicPlayerInner playerInner =null;

	
	/**
	 * Completion and error listeners are set here. They report directly to the script side without
	 * going through the worker thread.
	 */
	@Override
	protected void init() {		
		playerInner = new MusicPlayerInner(this);
		
		playerInner.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				MessageManager.sendMessage(view, objectId, "Completion");
			}});
		
		playerInner.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("MusicPlayer2", "MusicPlayer2 onError: "+what+" : "+extra);
				MessageManager.sendMessage(view, objectId, "Error");
				// Returning false also triggers the completion listener, so "Completion" follows
				// this "Error".
				return false;
			}
		});
	}

	
	/**
	 * Clears every pending command and the poll before queuing the new URL. Any pending F_TIMEOUT
	 * stays queued until the worker replaces it.
	 */
	public void setUrl(String url){
		Message m = new Message();
		m.what = MusicPlayerInner.F_SETURL;
		m.obj = url;
		
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(m);
	}
	
	
	/**
	 * Cached value. It is refreshed after each handled message and when onPrepared runs.
	 */
	public boolean isPlaying(){
		return playerInner.isPlaying;
	}
	
	
	public void start(){
		Message m = new Message();
		m.what = MusicPlayerInner.F_START;
		
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(m);
	}
	
	
	public void stop(){
		Message m = new Message();
		m.what = MusicPlayerInner.F_STOP;
		
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(m);
	}
	
	
	/**
	 * The poll removed here is not re-armed on pause, so getPlaytime keeps the last position.
	 */
	public void pause() {
		Message m = new Message();
		m.what = MusicPlayerInner.F_PAUSE;
		
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(m);
	}
	
	
	/**
	 * Position in milliseconds from the last poll, or -1 if none has run while playing.
	 */
	public int getPlaytime() {
		return playerInner.playtime;
	}
	
	
	public int getDuration() {
		return playerInner.duration;
	}
	
	
	public void seekTo(int msec){
		Message m = new Message();
		m.what = MusicPlayerInner.F_SEEK;
		m.arg1 = msec;

		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(m);
	}

	public void setTimeout(int seconds)
	{
		MusicPlayerInner.PlayTimeoutSeconds = seconds;
	}
	

	/**
	 * Queued commands are discarded and release runs last on the worker thread. After this, the
	 * handler no longer handles messages.
	 */
	public void destory() {
		super.destory();
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		
		Message m = new Message();
		m.what = MusicPlayerInner.F_RELEASE;
		playerInner.handler.sendMessage(m);
	} 
	
	
	/**
	 * Relies on the garbage collector to release the player and its thread if destory was never
	 * called.
	 */
	protected void finalize() throws Throwable
	{
		this.destory();		
		super.finalize();
	}
	
}
