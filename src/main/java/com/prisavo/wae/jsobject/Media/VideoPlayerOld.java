/*
 * Wraps a lazily created PrisavoVideoView behind IPlayer, playing one URL or a playlist of
 * segments and passing player events to MessageManager.sendMessage as named messages such as
 * "Prepared", "Completion", "Freeze" and "Error". setDataSource parses the playlist into urls,
 * resets the index and timing, and hands the first path to setDataSourceInner, which gets the view
 * on the UI thread and then calls setVideoPath on a private HandlerThread; start, seek, looping
 * and error-listener changes are posted to that same thread. init must run before any of those
 * calls, because it creates mPlayerHandler. The view sits in an AbsoluteLayout placed by
 * setLocation or setFullScreen. After each prepare, a freeze checker samples the position every
 * two seconds and reloads the current URL after repeated stalls.
 */
package com.prisavo.wae.jsobject.Media;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.TalmefenMediaPlayerControl.ScaleType;
import com.prisavo.view.PrisavoVideoView;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// TODO need Refactor here
public class VideoPlayerOld extends WaeAbstractJsObject implements IPlayer{

	/**
	 * Global switch read on every tick of checkFreezeRunnable; when false the runnable logs and
	 * does not reschedule, so checking stays off until startFreezeChecker is called again.
	 */
	public static boolean bCheckFreezed = true;
	/**
	 * When true, checkStatus returns without sending any "GetStatus" message.
	 */
	public static boolean bDisableCheckStatus = false;
	static public void enableCheckFreezed(boolean enable)
	{
		bCheckFreezed = enable;
	}
	/**
	 * Positions in ms sampled by checkFreezeOneTime; oldPosion keeps the previous tick's sample so
	 * the progress between ticks can be measured.
	 */
	long currentPosion;
	long oldPosion;
	/**
	 * When true, onPrepared pauses the video 10 ms later on the UI handler and starts it again
	 * after 1000 ms.
	 */
	public static boolean bPauseWhenPrepare = false;
	/**
	 * Copied from WaeSettings when the object is built; gates the brief mute done by
	 * checkMuteOnPlayer.
	 */
	boolean useMuteOnPlayer = WaeSettings.useMuteOnPlayer;
	
	/**
	 * Delay, in ms, before muteBackTask calls setSoundOn on the player thread.
	 */
	int delayMuteBackMS = 500;
	Runnable muteBackTask = null; 
	 /**
	  * Mutes the music stream and posts muteBackTask to unmute after delayMuteBackMS, which
	  * smooths start, seek, pause, stop and source changes. The task is created once and reused.
	  * The mute happens only once a video view exists. It posts to mPlayerHandler, so init must
	  * have run first.
	  */
	 void checkMuteOnPlayer()
	{
		if(!useMuteOnPlayer) return;
		if(muteBackTask==null)
		{
			muteBackTask = new Runnable() {			
				@Override
				public void run() {
					setSoundOn();
				}
			};
		}
		if(videoView==null) return;
		setSoundOff();
		mPlayerHandler.postDelayed(muteBackTask, delayMuteBackMS);
	}
	/**
	 * Scale applied by setLocation to width, height, x and y alike; with 1.5,
	 * setLocation(640,360,10,20) lays out at 960x540 at (15,30).
	 */
	public static float resize_ratio = 1.0f;
	public int mWidth,mHigth,mX,mY;
	/**
	 * Stores the windowed geometry without scaling; the touch and key listeners pass it back to
	 * setLocation while mTouchFlag or mKeydown is set, and setLocation applies resize_ratio then.
	 */
	public void getDensity(int width,int height, int x ,int y){
		mWidth = width;
		mHigth = height;
		mX = x;
		mY = y;
	}
	/**
	 * Global gate; when false, onBufferingUpdateListener returns at once and no buffering
	 * percentages are sent.
	 */
	public static boolean enable_onBufferingUpdate = false;
	/**
	 * Handler on handlerThread, created in init; start, seeks, looping, setVideoPath and the
	 * unmute task all run through it in post order.
	 */
	private Handler mPlayerHandler = null;
	private HandlerThread handlerThread = null;
	private WaeActivity activity = null;
	private Thread mJsThread = null;
	/**
	 * Errors counted since the last report; once the count exceeds maxErrorCount (1) the error is
	 * reported and the count reset. With the default, the first error replays and the second sends
	 * "Error".
	 */
	private int recordErrorCount=0;
	private int maxErrorCount = 1;
	
	protected static final int STARTPLAY = 0;
	protected static final int STOPPLAY = 1;
	
	protected int playState = STARTPLAY;;

	/**
	 * Number of consecutive stalled ticks, two seconds apart, before checkFreezeOneTime reloads
	 * the URL; the default 10 is about 20 seconds.
	 */
	public void setMaxFreezeCount(int max){
		maxFreezeCount = max;
	}
	/**
	 * Returns false, which ends the checker chain, when there is no view or it is not playing. The
	 * position is read before that check, but oldPosion is only updated on the playing path.
	 */
	private boolean checkFreezeOneTime(){
		currentPosion = getCurrentPosition();
		long gap = currentPosion - oldPosion;
		if(videoView==null||!videoView.isPlaying()){
			log("checkFreezeOneTime: videoView is null or isPlaying is false!");
			pause_count = 0;
			return false;
		}
		// A tick counts as a stall when the position advanced 200 ms or less in the 2000 ms since
		// the last tick: 5000 then 5150 gives gap 150. A backward jump, such as a seek back, also
		// gives a gap of 200 or less, and -1 from getCurrentPosition is treated as a sample too.
		if(gap <= 200){
			pause_count++;
		}else{
			pause_count = 0;
		}
		// From the fourth consecutive stall onward, every tick sends "Freeze" with the stall count
		// and the last gap.
		if(pause_count > 3){
			MessageManager.sendMessage(view, objectId, "Freeze", curPlayingUrl, pause_count ,gap);
		}
		// Reloading restarts the source through setDataSourceInner; the counter is cleared so the
		// next reload needs another full run of stalls.
		if(pause_count >= maxFreezeCount){
			log("checkFreezeOneTime: found freezed !! " + pause_count);
			rePlayVideo();
			pause_count = 0;
		}
		oldPosion = currentPosion;
		return true;
	}
	public int maxFreezeCount = 10;
	int pause_count = 0; 
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs
	 * this object; the freeze checker runs there, not on mPlayerHandler.
	 */
	Handler handler = new Handler();
	/**
	 * Self-rescheduling every 2000 ms while bCheckFreezed is true and the view is playing; either
	 * condition failing ends the chain until startFreezeChecker runs.
	 */
	private Runnable checkFreezeRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(bCheckFreezed)
			{
				if(!checkFreezeOneTime())
				{
					log("VideoPlayer skip checkFreezeOneTime checkFreezeOneTime return false !");
					return;
				}
				handler.postDelayed(checkFreezeRunnable, 2000);
			}
			else
			{
				log("VideoPlayer skip checkFreezeOneTime !");
			}
		}
	};
	/**
	 * Set by setFullScreen and cleared by setLocation; while set, the next touch or key on the
	 * video view restores the geometry stored by getDensity.
	 */
	private boolean mTouchFlag = false;
	private boolean mKeydown = false;
	/**
	 * Removing pending callbacks first keeps a single chain of ticks; the first tick comes after
	 * 100 ms, the rest every 2000 ms.
	 */
	public void startFreezeChecker(){
		handler.removeCallbacks(checkFreezeRunnable);
		handler.postDelayed(checkFreezeRunnable, 100);
	}
	public void stopFreezeChecker(){
		handler.removeCallbacks(checkFreezeRunnable);
	}
	private PrisavoVideoView videoView = null;
	/**
	 * mIndex is the playlist entry now loaded; mPlayedTime is the summed duration of the entries
	 * before it, set by measumePlayedTime.
	 */
	private volatile int mIndex = 0;
	private volatile int mPlayedTime = 0;
	

	/**
	 * Last uri given to setDataSourceInner, before any psid rewrite; used in every message and by
	 * rePlayVideo.
	 */
	private String curPlayingUrl = "";
	/**
	 * Handle video playback completed event
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			log("onCompletion ...");
			// Moves to the next entry and, when there is more than one entry and the new index is
			// in range, loads and starts it. "Completion" is sent for every finished entry,
			// intermediate ones included, and after the last one mIndex is left equal to
			// urls.size().
			mIndex++;
			if (urls.size() > 1 && mIndex < urls.size()) {
				measumePlayedTime();
				setDataSourceInner(urls.get(mIndex).path);
				start();
			} 
			MessageManager.sendMessage(view, objectId, "Completion", curPlayingUrl);
		}
	};
	
	/**
	 * -1 until onPrepared stores the real duration; setDataSource resets it.
	 */
	int mDuration = -1;
	/**
	 * Filled in onPrepared only when enableMediaTrack is true; while null, the track getters
	 * return 0 or "" and the select methods return false.
	 */
	TrackInfo[] trackInfoList = null;
	
	/**
	 * Copied from WaeSettings.s().enableExtraMediaTracker in init; EnableMediaTrack changes it for
	 * this instance only.
	 */
	public boolean enableMediaTrack = false;
	
	/**
	 * Handle video resource has prepared event
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Runs on every prepare, replays included, so the freeze checker and the seek and info
			// listeners are attached again for each new source.
			if(mp==null) return;
			startFreezeChecker();
			mp.setOnSeekCompleteListener(onSeekCompleteListener);
			
			{
				log("onPrepared set onInfoListener");
				mp.setOnInfoListener(onInfoListener);
			}
			// Subtitle URLs queued by addSubtitle are attached as SubRip timed-text sources, with
			// failures logged per URL; the list is cleared afterwards, so each URL is attached to
			// one prepared source only.
			log("onPrepared check subtitleUrlList: "+subtitleUrlList.size()+" for " +subtitleUrlList);
			for(int i=0;i<subtitleUrlList.size();i++)
			{
				String subURL = subtitleUrlList.get(i);
				log("onPrepared to add subtitle "+subURL);
				try {
					mp.addTimedTextSource(view.activity, Uri.parse(subURL), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
					
				} catch (IllegalArgumentException e) {
					log("addTimedTextSource meet : "+e.getLocalizedMessage());
				} catch (IllegalStateException e) {
					log("addTimedTextSource meet : "+e.getLocalizedMessage());
				} catch (IOException e) {
					log("addTimedTextSource meet : "+e.getLocalizedMessage());
				}
			}
			subtitleUrlList.clear();
			if(urls != null) {
				// Clamps an index past the list; an index equal to urls.size(), as left by the
				// last completion, is not changed, so the next check still guards the get.
				if(mIndex>urls.size()) mIndex = urls.size()-1;
				// The measured duration replaces the entry's playlist time, so getDuration for a
				// playlist sums real durations for entries already prepared.
				mDuration = mp.getDuration();
				if(mDuration!= 0 && mIndex<urls.size())
				{
					urls.get(mIndex).time = mp.getDuration();
				}
				// Cleared on each prepare so track indexes never refer to a previous source.
				trackInfoList = null;
				{
					if(enableMediaTrack){
						try{
							trackInfoList = mp.getTrackInfo();
						}catch(Exception e){
							log("getTrackInfo meet "+e.getLocalizedMessage());
						}
						log("onPrepared set trackinfolist "+trackInfoList);
						{
							// Forwards each timed-text cue as "UpdateSubtitle" with its text and
							// its bounds as a short rectangle string, or "" when the cue has no
							// bounds.
							mp.setOnTimedTextListener(new OnTimedTextListener() {
								
								@Override
								public void onTimedText(MediaPlayer mp, TimedText text) {
									if(text==null) return;
									String rect = "";
									if(text.getBounds()!=null)
									{
										rect= text.getBounds().toShortString();
										log("onTimedText UpdateSubtitle rect = "+rect);
									}
											
									log("onTimedText UpdateSubtitle text = "+text.getText());
									MessageManager.sendMessage(view, objectId, "UpdateSubtitle", text.getText(), rect);
								}
							});
						}
						if(trackInfoList!=null)
						{
							for(int i=0;i<trackInfoList.length;i++)
							{
								TrackInfo track = trackInfoList[i];
								log("trackinfo "+i+" : :"+track.getLanguage()+":"+track.getTrackType()+" : "+track.toString());
								
								{
									MediaFormat format = track.getFormat();
									if(format!=null)
									{
										log("trackinfo "+i+" : :"+format.toString());
									}
								}
								// selectTrack is called for every subtitle or timed-text track
								// found, in index order.
								if(
										(
										track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
										||
										(track.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
										)
								{
									log("trackinfo "+i+" : "+track.getLanguage()+", set to travk");
									mp.selectTrack(i);
									log("trackinfo "+i+" : "+track.getLanguage()+", set to travk over");
								}
							}
						}
					}
				}
			}
			if(bPauseWhenPrepare)
			{
				view.activity.uiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						pause();
					}
				}, 10);
				
				view.activity.uiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						start();
					}
				}, 1000);
			}
			// Reports the URL, the duration in ms and the current music stream volume.
			MessageManager.sendMessage(view, objectId, "Prepared", curPlayingUrl, mDuration, getVolume());
			
		}
	};

	/**
	 * Handle video resource seek to event
	 */
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			MessageManager.sendMessage(view, objectId, "SeekCompletion", curPlayingUrl);
			// A seek restarts the checker so the stall counter works from the new position.
			startFreezeChecker();
		}
	};
	
	/**
	 * Handle error
	 */
	private OnErrorListener onErrorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// If the view is detached (view null), playback is stopped or the raw MediaPlayer
			// stopped and released, and nothing is reported.
			recordErrorCount++;
			
			log("play error " + what + " retry "+recordErrorCount+" : view "+view+" : vidwoView "+videoView);
			if(view==null)
			{
				if(videoView!=null)
				{
					log("play error stop with video view: "+videoView);
					videoView.stopPlayback();
				}
				else
				{
					log("play error videoViewis null , mp "+mp);
					mp.setLooping(false);
					mp.stop();
					mp.release();
				}
				return false;
			}
			
			// With maxErrorCount 1: the first error gives count 1, which replays; the second gives
			// 2 > 1, which sends "Error", resets the count and stops playback.
			if(recordErrorCount>maxErrorCount)
			{
				log("play error more then "+maxErrorCount+" will finish the video , in view "+view+" : "+objectId);
				MessageManager.sendMessage(view, objectId, "Error", curPlayingUrl);
				recordErrorCount = 0;
				if(videoView!=null)
				{
					log("play error stop with video view: "+videoView + " : "+ "maxErrorCount "+maxErrorCount);
					videoView.stopPlayback();
				}
				return false;
			}
			
			// The checker is stopped before replaying; the next onPrepared restarts it.
			stopFreezeChecker();
			rePlayVideo();
			return false;
		}
	};

	private OnInfoListener onInfoListener = new OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
			log("VideoPlayer OnInfoListener onInfo: " + what + " : extra: "  +extra);
			switch(what)
			{
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:  // 701
			{
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_START " + what + " : extra: "  +extra);
				// Buffering start and end are reported on the "BufferingUpdate" channel as 0 and
				// 100 percent, tagged with the info constant name.
				MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, 0, "MEDIA_INFO_BUFFERING_START");
				
			}
			break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:   // 702
			{
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_END " + what + " : extra: "  +extra);
				MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, 100, "MEDIA_INFO_BUFFERING_END");
			}
			break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:   // 3
			{
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_RENDERING_START " + what + " : extra: "  +extra);
				MessageManager.sendMessage(view, objectId, "RenderStart", curPlayingUrl, "MEDIA_INFO_VIDEO_RENDERING_START");
			}
			break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:   // 700
			{
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_TRACK_LAGGING " + what + " : extra: "  +extra);
				MessageManager.sendMessage(view, objectId, "Lagging", curPlayingUrl, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
			}
			break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:   //802
			{
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_METADATA_UPDATE " + what + " : extra: "  +extra);
			}
			break;
			
			default:
				log("VideoPlayer OnInfoListener onInfo: what " + what + " : extra: "  +extra);
				break;
			}
			return false;
		}
	};
	
	private long preBufferingUpdateTime = 0;
	private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer arg0, int percent) {
			if (!enable_onBufferingUpdate) {
				return;
			}

			log("VideoPlayer onBufferingUpdate percent: " + percent);
			setProcess(percent);
			// throttle to one message per second, except when nearly buffered
			if((System.currentTimeMillis()- preBufferingUpdateTime) > 1000)
			{
				MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, percent, "onBufferingUpdate");
				// The timestamp moves only on the throttled path, so the extra sends above 90
				// percent do not restart the one-second window.
				preBufferingUpdateTime = System.currentTimeMillis();
			}
			else
			{
				if(percent > 90)
				{
					MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, percent, "onBufferingUpdate");
				}
			}
		}
	};
	
	/* sendTouchMessage */
	boolean touchMessageEnabled = false;
	boolean keyMessageEnabled = false;
	/**
	 * While in full screen, a touch restores the stored windowed geometry; setLocation clears
	 * mTouchFlag, so only the first touch does so. "Touch" is sent only when touchMessageEnabled
	 * is true.
	 */
	PrisavoVideoView.VideoViewTouchListener videoTouchListener = new PrisavoVideoView.VideoViewTouchListener(){

		@Override
		public void onTouch() {
			log("videoTouchListener onTouch mTouchFlag :"+mTouchFlag);
			if(mTouchFlag){
				setLocation(mWidth, mHigth, mX, mY);
				Log.d("TAG", "mWidth="+mWidth+"mHigth=="+mHigth+"mX=="+mX+"mY=="+mY);
			}
			log("videoTouchListener onTouch touchMessageEnabled :"+touchMessageEnabled);
			if(touchMessageEnabled)
			{
				Log.d("VideoPlayer", "touchMessageEnabled touched!");
				MessageManager.sendMessage(view, objectId, "Touch");
			}
		}
		
	};
	/**
	 * Any key, not only back, restores the windowed geometry once after setFullScreen; "Key" with
	 * the key code is sent only when keyMessageEnabled is true.
	 */
	PrisavoVideoView.VideoViewKeyListener keyListener = new PrisavoVideoView.VideoViewKeyListener() {
		
		@Override
		public void onkeyDown(int keyCode, KeyEvent event) {
			Log.d("TAG", "onkeyDown");
			if(mKeydown){
				Log.d("TAG", "mKeydown 返回键");
				setLocation(mWidth,mHigth,mX,mY);
				Log.d("TAG", "mWidth="+mWidth+"mHigth=="+mHigth+"mX=="+mX+"mY=="+mY);
			}
			
			if(keyMessageEnabled){
				Log.d("VideoPlayer", "keyMessageEnabled pressed!");
				MessageManager.sendMessage(view, objectId, "Key", keyCode);
			}
		}
	};
	
	/**
	 * Lazily creates the video view and attaches the listeners
	 * @return
	 */
	private PrisavoVideoView getVideoView()
	{
		// Builds the view only once, and only when the owning view and activity exist; otherwise
		// it returns null. The buffering listener is registered here, once per created view. After
		// release clears videoView, the next call builds a fresh view.
		if(videoView==null)
		{
			if(view!=null && view.activity!=null)
			{
				log("getVideoView create a new videoview !");
				videoView = new PrisavoVideoView(this.view.activity);
				videoView.setFocusable(false);
				if(videoView!=null) {
					videoView.setOnPreparedListener(onPreparedListener);
					videoView.setOnCompletionListener(onCompletionListener);
					videoView.setOnErrorListener(onErrorListener);
					videoView.setTag("MOVEWITHHTML");
					videoView.setTouchListener(videoTouchListener);
					videoView.setKeyListener(keyListener);
				}
				setOnBufferingUpdateListener();
			}
		}
		return videoView;
	}
	
	@Override
	protected void init() {
		// The activity and JS thread are captured first; the player thread must be running before
		// setVolume or any later post to mPlayerHandler.
		activity = view.activity;
		mJsThread = view.jsObjectHelper.jsThread;
		handlerThread = new HandlerThread("myHandlerThread"); 
		handlerThread.start();
		mPlayerHandler = new Handler(handlerThread.getLooper());
		
		// Writes the current stream volume back through setVolume(int), which clamps it to the
		// stream's range.
		this.setVolume(getVolume());
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			
				log("threadName is 1 " + Thread.currentThread().getName());
				initview();
			}
		});
		
		// Read here only; later changes to the global setting reach this instance only through
		// EnableMediaTrack.
		enableMediaTrack  = WaeSettings.s().enableExtraMediaTracker;
		
		
	}
	
	public int getAudioTrackLength() {
		// Counts audio tracks in the last prepared source; 0 when tracks were not collected.
		if(trackInfoList==null||trackInfoList.length==0) return 0;
		int audioCount = 0;
		for(int i=0;i<trackInfoList.length;i++)
		{
			if(trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
			{
				audioCount++;
			}
		}
		return audioCount;
	}
	
	/**
	 * The index counts audio tracks only: with tracks [video, audio "eng", subtitle, audio "fra"],
	 * index 1 returns "fra". Out of range gives "".
	 */
	public String getAudioTrackLanguage(int index)
	{
		if(trackInfoList==null||trackInfoList.length==0) return "";
		int number = 0;
		for(int i=0;i<trackInfoList.length;i++)
		{
			if(trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
			{
				if(number==index)return trackInfoList[i].getLanguage();
				number++;
			}
		}
		return "";
	}
	
	/**
	 * Maps the audio-only index to the absolute track index, as getAudioTrackLanguage does, and
	 * selects it; returns false without a player, without tracks or when the index is out of
	 * range.
	 */
	public boolean selectAudioTrackByIdx(int index)
	{
		log("selectAudioTrackByIdx "+index);
		if(videoView==null||videoView.getMediaPlayer()==null) return false;
		if(trackInfoList==null||trackInfoList.length==0) return false;
		int number = 0;
		for(int i=0;i<trackInfoList.length;i++)
		{
			if(trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
			{
				if(number==index){
					log("selectAudioTrackByIdx found audio track for "+index);
					videoView.getMediaPlayer().selectTrack(i);
					return true;
				}
				number++;
			}
		}
		return false;
	}
	
	public int getSubtitleTrackLength() {
		// Subtitle and timed-text tracks are counted together, matching the filter used in
		// onPrepared.
		if(trackInfoList==null||trackInfoList.length==0) return 0;
		int subtitleCount = 0;
		for(int i=0;i<trackInfoList.length;i++)
		{
			if(trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
					||
					trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
					)
			{
				subtitleCount++;
			}
		}
		return subtitleCount;
	}
	
	/**
	 * With tracks [video, timedtext "eng", audio, subtitle "fra"], index 1 returns "fra".
	 */
	public String getSubtitleTrackLanguage(int index)
	{
		if(trackInfoList==null||trackInfoList.length==0) return "";
		int number = 0;
		for(int i=0;i<trackInfoList.length;i++)
		{
			if(trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
					||
					trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
					)
			{
				if(number==index)return trackInfoList[i].getLanguage();
				number++;
			}
		}
		return "";
	}
	
	/**
	 * Same mapping as getSubtitleTrackLanguage; index 1 in that example selects absolute track 3.
	 */
	public boolean selectSubtitleTrackByIdx(int index)
	{
		if(videoView==null||videoView.getMediaPlayer()==null) return false;
		if(trackInfoList==null||trackInfoList.length==0) return false;
		log("selectSubtitleTrackByIdx : "+index);
		int number = 0;
		for(int i=0;i<trackInfoList.length;i++)
		{
			if(trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
					||
					trackInfoList[i].getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
			{
				if(number==index)
				{
					log("selectSubtitleTrackByIdx "+i+" for "+index);
					videoView.getMediaPlayer().selectTrack(i);
					return true;
				}
				number++;
			}
		}
		return false;
	}
	
	public void EnableMediaTrack(boolean enable)
	{
		enableMediaTrack = enable;
	}
	
	/**
	 * Sets the player's own left and right gain, separate from the music stream volume; returns
	 * false when no player exists.
	 */
	public boolean setVolume(float left, float right)
	{
		if(videoView==null||videoView.getMediaPlayer()==null) return false;
		MediaPlayer player = videoView.getMediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		log("setVolume getMediaPlayer : "+left+" : "+right);
		player.setVolume(left, right);
		return true;
	}
	
	/**
	 * 1 stops the freeze checker and 2 starts it; other values are ignored.
	 */
	public void BufferSwitch(int status) {
		switch (status) {
		case 1: //out;
			stopFreezeChecker();
			break;
		case 2: //in;
			startFreezeChecker();
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Measure video view every time
	 */
	private void measumeVideoView()
	{
		// Centres the slot on the view's measured size: a slot 800 wide at x=100 holding a
		// 600-wide view moves to x=200. The shared abLayoutParams are changed in place, so
		// setLocation or setFullScreen must have set them first.
		int w = getVideoView().getWidth();
		int h = getVideoView().getHeight();
		abLayoutParams.x = abLayoutParams.x + ((abLayoutParams.width -w )/2);
		abLayoutParams.y = abLayoutParams.y + ((abLayoutParams.height -h) /2);
		log("setLayoutParams on measumeVideoView "+abLayoutParams.toString());
		// These are the absolute layout's params of the video's slot; the video view itself sits
		// in a RelativeLayout inside it.
		getVideoViewLayout().setLayoutParams(abLayoutParams);
	}
	
	public void getSize() {
		// Logs the slot and view sizes, then recentres through measumeVideoView.
		log("getSize: "+abLayoutParams.width+" x "+abLayoutParams.height +getVideoView().getWidth()+ getVideoView().getHeight());
		measumeVideoView();
	}
	
	/**
	 * When enabled, touches on the video view are sent as "Touch" messages
	 * @param enabledornot
	 */
	public void enableTouchMessage(boolean enabledornot)
	{
		touchMessageEnabled = enabledornot;
	}
	/**
	 * When enabled, each key reported by the video view's key listener is sent as "Key" with its
	 * key code.
	 */
	public void enableKeyMessage(boolean enabledornot)
	{
		keyMessageEnabled = enabledornot;
	}
	
	/**
	 * Used to create videolayout with transparent background (page transparent)
	 * @param w
	 * @param h
	 * @param x
	 * @param y
	 * @return
	 */
	private ViewGroup getVideoViewLayout(int w, int h, int x, int y)
	{
		// The first call builds AbsoluteLayout > RelativeLayout > video view and keeps it as
		// videoLayout; later calls reuse it with new params. Callers run it on the UI thread.
		log("getVideoViewLayout: " + w + "x" + h);
		
		if(view==null) return null;
		
		// Fresh params each call replace the shared abLayoutParams that measumeVideoView later
		// adjusts.
		abLayoutParams = new AbsoluteLayout.LayoutParams(w,h,x,y);
		
		if(videoLayout!=null)
		{
			view.addAtouchView(videoLayout, abLayoutParams);
			log("setLayoutParams on videoLayout getVideoViewLayout: "+abLayoutParams.toString());
			videoLayout.setLayoutParams(abLayoutParams);
			
			// The reuse path reads the field videoView, which exists whenever videoLayout was
			// built by this method.
			if(videoView.getVisibility()!=View.VISIBLE)
			{
				videoView.setVisibility(View.VISIBLE);
			}
			return videoLayout;
		}

		PrisavoVideoView videoView = getVideoView();
		
		if(videoView==null)
		{
			return null;
		}

		videoView.setVisibility(View.VISIBLE);
		
		AbsoluteLayout absoluteLayout = new AbsoluteLayout(this.view.activity);


		view.addAtouchView(absoluteLayout, abLayoutParams);
		absoluteLayout.setLayoutParams(abLayoutParams);
		log("setLayoutParams on absoluteLayout getVideoViewLayout: "+abLayoutParams.toString());
		RelativeLayout relativeLayout = new RelativeLayout(this.view.activity);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		relativeLayout.setGravity(Gravity.CENTER);
		relativeLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		relativeLayout.setFocusable(false);
		relativeLayout.setFocusableInTouchMode(false);
		// The video view is attached only when it has no parent; otherwise it is not moved into
		// the new layout.
		if(videoView.getParent() == null)
		{
			RelativeLayout.LayoutParams videoViewLayoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			videoViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			videoView.setLayoutParams(videoViewLayoutParams);
			videoView.setFocusable(false);
			videoView.setFocusableInTouchMode(false);
			relativeLayout.addView(videoView);
			absoluteLayout.addView(relativeLayout);
			videoLayout = absoluteLayout;
		}
		videoLayout = absoluteLayout;
		absoluteLayout.setFocusable(false);
		videoLayout.setFocusableInTouchMode(false);
		return videoLayout;
	}
	
	/**
	 * Used to create videolayout with the video view placed directly in the absolute layout.
	 * @param w
	 * @param h
	 * @param x
	 * @param y
	 * @return
	 */
	private ViewGroup getVideoViewLayout_new(int w, int h, int x, int y)
	{
		// Same flow as getVideoViewLayout, except that the video view goes straight into the
		// AbsoluteLayout with no RelativeLayout between them.
		log("getVideoViewLayout: " + w + "x" + h);
		
		if(view==null) return null;
		
		abLayoutParams = new AbsoluteLayout.LayoutParams(w,h,x,y);

		if(videoLayout!=null)
		{
			view.addAtouchView(videoLayout, abLayoutParams);
			log("setLayoutParams on videoLayout getVideoViewLayout: "+abLayoutParams.toString());
			videoLayout.setLayoutParams(abLayoutParams);
			if(videoView.getVisibility()!=View.VISIBLE)
			{
				videoView.setVisibility(View.VISIBLE);
			}
			return videoLayout;
		}

		PrisavoVideoView videoView = getVideoView();
		
		if(videoView==null)
		{
			return null;
		}
		videoView.setVisibility(View.VISIBLE);
		
		AbsoluteLayout absoluteLayout = new AbsoluteLayout(this.view.activity);
		
		view.addAtouchView(absoluteLayout, abLayoutParams);
		absoluteLayout.setLayoutParams(abLayoutParams);
		log("setLayoutParams on absoluteLayout getVideoViewLayout: "+abLayoutParams.toString());
		
		if(videoView.getParent() == null)
		{
			RelativeLayout.LayoutParams videoViewLayoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			
			videoViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			videoView.setLayoutParams(videoViewLayoutParams);
			videoView.setFocusable(false);
			videoView.setFocusableInTouchMode(false);
			absoluteLayout.addView(videoView);
			videoLayout = absoluteLayout;
		}
		videoLayout = absoluteLayout;
		absoluteLayout.setFocusable(false);
		videoLayout.setFocusableInTouchMode(false);
		return videoLayout;
	}
	

	
	/**
	 * Start the video
	 */
	@Override
	public void start()
	{
		// Mutes briefly, then starts playback on the player thread, so it runs after any
		// setVideoPath already posted there; the freeze checker restarts with it.
		checkMuteOnPlayer();
		mPlayerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				if(videoView!=null)
				{
					videoView.start();
					startFreezeChecker();
				}
			}
		});
	}
	
	/**
	 * Notice label created once and added to videoLayout the first time it is shown.
	 */
	private TextView infoNotice_TV = null;
	private TextView getNoticeInfoTextView()
	{
		if(infoNotice_TV==null)
		{
			infoNotice_TV = new TextView(view.activity);
			infoNotice_TV.setTag("Notice_info_TV");
			
			Drawable drawable = WidgetBackgroundUtil.getRadiusBackground(10,10f,0xffebebe4);
			infoNotice_TV.setBackgroundDrawable(drawable);
			
			infoNotice_TV.setTextSize(32);
			infoNotice_TV.setSingleLine(true);
			infoNotice_TV.setClickable(false);
			
			infoNotice_TV.setDrawingCacheEnabled(false);
			infoNotice_TV.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_LOW);
			
			infoNotice_TV.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return infoNotice_TV;
		
	}
	
	/**
	 * Shared instance so showPlayerStatusInfo can cancel a pending hide before scheduling a new
	 * one.
	 */
	private Runnable mHidePlayerStatusInfoRunnable = new Runnable() {
		
		@Override
		public void run() {
			TextView targetView = getNoticeInfoTextView();
			if(targetView==null) return;
			targetView.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Needs videoLayout, so it does nothing before setLocation or setFullScreen. A duration of 0
	 * or less leaves the notice up until hidePlayerStatusInfo.
	 */
	public void showPlayerStatusInfo(final String info,final int millseconds)
	{
		if(getVideoViewLayout()==null) return;
		
		
		// Skips small layouts: 160x90 shows nothing, while 0x0, not yet laid out, still shows.
		if(getVideoViewLayout().getWidth()>0 && getVideoViewLayout().getWidth()<200 && getVideoViewLayout().getHeight()>0&&getVideoViewLayout().getHeight()<100)
		{
			return;
		}
		
		// A pending hide from an earlier notice is cancelled so it cannot hide this one early.
		view.activity.uiHandler.removeCallbacks(mHidePlayerStatusInfoRunnable);
		
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("++showPlayerStatusInfo "+info+" "+millseconds);
				// The notice is shown over the video, in its layout.
				if(getNoticeInfoTextView().getParent()==null)
				{
					getVideoViewLayout().addView(getNoticeInfoTextView());
				}
				getNoticeInfoTextView().setVisibility(View.VISIBLE);
				getNoticeInfoTextView().setText(info);
				getNoticeInfoTextView().setVisibility(View.VISIBLE);
				getNoticeInfoTextView().invalidate();
			}
		});
		
		// The hide is scheduled on the same UI handler as the cancel above.
		if(millseconds>0)
		{
			view.activity.uiHandler.postDelayed(mHidePlayerStatusInfoRunnable, millseconds);
		}
	}
	
	public void hidePlayerStatusInfo()
	{
		
		// Hides without removing the label, so the next notice reuses it in place.
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getNoticeInfoTextView().setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * True after setFullScreen until setLocation runs, whether called directly or from the first
	 * touch.
	 */
	public boolean getIsFull(){
		log("getIsFull   ??mTouchFlag=="+mTouchFlag);
		return mTouchFlag;
	}
	
	/**
	 * The cached layout: null before the first placement and after release.
	 */
	private ViewGroup getVideoViewLayout()
	{
		return videoLayout;
	}
	
	private AbsoluteLayout.LayoutParams abLayoutParams = null;
	private ViewGroup videoLayout = null;
	
	/**
	 * Set the view display to the location and size.
	 */
	public void setLocation(int w, int h, int x, int y){
		// Clearing both flags stops later touches and keys from restoring the geometry again.
		mTouchFlag = false;
		mKeydown = false;
		log("setLocation: width:height:x:y"+w+":"+h+":"+x+":"+y);
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Scaled values are truncated: with ratio 1.5, a width of 333 becomes 499.
				ViewGroup layout = getVideoViewLayout((int)(w*resize_ratio),(int)(h*resize_ratio),(int)(x*resize_ratio),(int)(y*resize_ratio));
				if(layout==null)
				{
					Log.d("VideoPlayer", "getVideoViewLayout return null");
					return;
				}
				layout.setVisibility(View.VISIBLE);
				// The layout goes into the activity's abs_layout only while it has no parent.
				if(layout.getParent()==null)
				{
					view.activity.abs_layout.addView(layout);
				}
			}
		});
	}
	
	/**
	 * set video view to full screen
	 */
	public void setFullScreen(){
		// Set here, so a later touch or key can restore the geometry stored by getDensity.
		mTouchFlag = true;
		// Full screen uses FILL_PARENT for both sizes at (0,0) through the same layout path as
		// setLocation.
		mKeydown = true;
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ViewGroup layout = getVideoViewLayout(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,0,0);
				if(layout==null) {
					Log.d("VideoPlayer", "getVideoViewLayout return null");
					return;
				}
				layout.setVisibility(View.VISIBLE);
				if(layout.getParent()==null)
				{
					view.activity.abs_layout.addView(layout);
				}
			}
		});
	}
	
	public void setVisible(final boolean visible)
	{
		// Showing also starts playback and hiding also pauses it, both on the UI thread;
		// getVideoView may build the view here.
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PrisavoVideoView videoView = getVideoView();
				if(visible)
				{
					videoView.start();
					videoView.setVisibility(View.VISIBLE);
				}
				else
				{
					videoView.pause();
					videoView.setVisibility(View.GONE);
				}
				videoView.invalidate();
			}
		});
	}
	
	/**
	 * When true, setDataSourceInner adds a random psid parameter to play.m3u8 URLs.
	 */
	boolean usePsidMode = false;
	public void setPsidMode(boolean mode) {
		usePsidMode = mode;
	}

	/**
	 * Set data source to play; the argument may be a single url or a playlist of urls.
	 */
	@Override
	public void setDataSource(String url) {

		// Callers must pass a non-blank list with at least one usable entry: a blank argument
		// gives a null list, and a list with every line skipped has no first entry for getTrueUrl.
		checkMuteOnPlayer();
		
		mIndex = 0;//从零开始
		mPlayedTime = 0;//从零开始
		mDuration = -1;
		trackInfoList = null;
		
		String playUrl = getTrueUrl(url);
		
		log("In VideoPlayer ,the datasource is :" + url + " : playedUrl is " + playUrl);
		
		setDataSourceInner(playUrl);
	}
	
	/**
	 * Consumed and cleared by the next onPrepared. addSubtitle also sets the global tracker flag,
	 * which reaches enableMediaTrack only in objects whose init runs afterwards.
	 */
	public ArrayList<String> subtitleUrlList = new ArrayList<String>();
	public void addSubtitle(String suburl)
	{
		log("addsubtitle: "+suburl);
		subtitleUrlList.add(suburl);
		log("subtitleUrlList: "+subtitleUrlList.size()+" for " +subtitleUrlList);
		if(!WaeSettings.s().enableExtraMediaTracker)
		{
			WaeSettings.s().enableExtraMediaTracker = true;
		}
	}
	
	/**
	 * Reloads the current source; a null or empty curPlayingUrl, as left by
	 * resetVideoPlayerGlobDate, makes it do nothing.
	 */
	private void rePlayVideo()
	{
		log("rePlayVideo ...");
		if (curPlayingUrl == null || "".equals(curPlayingUrl)) {
			return;
		}
		log("rePlayVideo .....");
		checkMuteOnPlayer();
		setDataSourceInner(curPlayingUrl);
	}
	
	private void setDataSourceInner(final String uri) {
		log("setDataSource before play : setDataSourceInner: "+uri);
		
		// Recorded before the view check, so replays and messages use this uri even if loading is
		// skipped.
		curPlayingUrl = uri;
		
		if(view==null||view.activity==null) return;
		
		// Two hops: the UI thread creates or fetches the view, then the player thread calls
		// setVideoPath, keeping it in order with start and seek posts.
		this.view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final PrisavoVideoView vv = getVideoView();
				mPlayerHandler.post(new Runnable() {

					@Override
					public void run() {
						log("In Player Thread, start running setVideoPath : [" + vv + "] " + uri);
						if (vv != null) {
							if(usePsidMode) {
								if(uri.contains("playlist/play.m3u8?")) {
									// seven-digit session id
									int ranNum = (int) Math.floor(Math.random() * 8.999999E06 + 1E06);

									// ".../playlist/play.m3u8?a=1" becomes
									// ".../playlist/play.m3u8?psid=1234567&a=1"; curPlayingUrl
									// keeps the form without psid, so each replay gets a new id.
									String url_tmp = uri.replace("playlist/play.m3u8?", "playlist/play.m3u8?psid="+ranNum+"&");
									log("VideoPlayer play the session url : " + url_tmp);
									vv.setVideoPath(url_tmp);
								} else {
									log("In Player Thread, start running setVideoPath : 2 " + uri);
									vv.setVideoPath(uri);
								}
							} else {
								log("In Player Thread, start running setVideoPath : 2 " + uri);
								vv.setVideoPath(uri);
							}
						} else {
							log("videoplayer is null, may the videoplayer has closed!");
						}
					}
				});
			}
		});
	}

	@Override
	public void stop() 
	{
		// Without an activity there is no UI thread to post to, so playback is stopped on the
		// calling thread and the layout is left in place.
		if(view==null||view.activity==null)
		{
			log("view is null or view.activity is null!");
			if (videoView != null) {
				checkMuteOnPlayer();
				Log.i("wae", "player stoping! for view is null : ");
				videoView.stopPlayback();
				videoView.setVisibility(View.GONE);
			}
			Log.i("wae", "player stoping! videoview is : "+videoView);
			return;
		}
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				log("In Player Thread, stop running start");
				
				// Stopping removes the layout from abs_layout but keeps the references, so a later
				// setLocation can place it again.
				handler.removeCallbacks(checkFreezeRunnable);
				
				if (videoView != null) {
					checkMuteOnPlayer();
					Log.i("wae", "player stoping! for videoview is null : ");
					videoView.stopPlayback();
					videoView.setVisibility(View.GONE);
				}
				Log.i("wae", "player stopped!!!!");
				if(view!=null&&view.activity!=null&&view.activity.abs_layout!=null)
				{
					view.activity.abs_layout.removeView(getVideoViewLayout());
				}
			}
		});
		
	}

	/**
	 * The freeze checker is stopped at once on the calling thread, while the pause itself waits in
	 * the UI queue.
	 */
	@Override
	public void pause() {
		if(view==null||view.activity==null)
		{
			return;
		}
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				checkMuteOnPlayer();
				getVideoView().pause();
			}
		});

		// Stopped here, the checker stays off until start or a prepare restarts it.
		stopFreezeChecker();
	}

	@Override
	public void resume() {
		checkMuteOnPlayer();
		start();
	}

	@Override
	public void prepare() {
		// No-op; preparation happens inside the view once setVideoPath runs.
		log("prepare needn't ");
	}

	@Override
	public void prepareAsync() {
		log("prepareAsync needn't ");
	}

	@Override
	public boolean isPlaying() {
		if(videoView == null)
		{
			return false;
		}
		return videoView.isPlaying();
	}
	
	public void checkStatus()
	{
		if(bDisableCheckStatus) 
		{
			return;
		}
		// Without a view, "Stopped" is sent at once on the calling thread; otherwise the state is
		// read on the UI thread.
		if(view==null||view.activity==null||videoView==null)
		{
			MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
			return;
		}
		
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(videoView==null)
				{
					MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
				}
				else if(!videoView.isPlaying())
				{
					MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
				}
				else
				{
					MessageManager.sendMessage(view, objectId, "GetStatus", "Playing");
				}
			}
		});
	}

	public boolean isReady() {
		// True once the owning view is attached; says nothing about the media.
		return view != null;
	}

	@Override
	public boolean canPause() {
		// Goes through getVideoView, which may build the view.
		return getVideoView().canPause();
	}

	@Override
	public boolean canSeekBackward() {
		return getVideoView().canSeekBackward();
	}

	@Override
	public boolean canSeekForward() {
		return getVideoView().canSeekForward();
	}

	private int mPosition = 0;

	@Override
	public int getCurrentPosition() {

		// Position in ms within the current entry only, without mPlayedTime; -1 when there is no
		// view or the read throws.
		try {
			if (videoView != null) {
				mPosition = videoView.getCurrentPosition();
				return mPosition;
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public void notifyPlayingInfo(final String provenceId, final String qualityId) {

		// Posted at the front of the UI queue so the position is read ahead of pending UI work;
		// sends JSON with CURRENT_POSITION and DURATION plus both ids.
		view.activity.uiHandler.postAtFrontOfQueue (new Runnable() {
			
			@Override
			public void run() {
				JSONObject jo = new JSONObject();
				try {
					jo.put("CURRENT_POSITION", getCurrentPosition());
					jo.put("DURATION", getDuration());
					MessageManager.sendMessage(view, objectId, "ShowPlayingInfo", jo.toString(), provenceId, qualityId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void measumePlayedTime() {
		// Sums the times of the entries before mIndex: times [30000, 45000, 20000] with mIndex 2
		// give 75000. mIndex must not exceed urls.size().
		int sum = 0;
		for (int i = 0; i < mIndex; i++) {
			sum += urls.get(i).time;
		}
		mPlayedTime = sum;
	}

	@Override
	/**
	 * get duration of the video to play
	 * @return the duration of the video......
	 */
	public int getDuration() {
		// -1 with no list; one entry asks the view; several entries sum their times, which are
		// playlist values until each entry's own prepare stores its real duration, and 0 for added
		// items not yet prepared.
		if(urls==null) return -1;
		if(urls.size()==0) return -1;
		if (urls != null && urls.size() == 1) {
			return getVideoView().getDuration();
		} else {
			int sum = 0;
			for (VideoAttr item : urls) {
				sum += item.time;
			}
			return sum;
		}
	}

	@Override
	public int getCurrentIndex() {
		return mIndex;
	}

	@Override
	public int getTotalParts() {
		// Needs urls, which setDataSource creates.
		return urls.size();
	}

	@Override
	public boolean isLooping() {
		return getVideoView().isLooping();
	}

	@Override
	@Deprecated
	public void setLooping(final boolean looping) {
		// Posted to the player thread, so it applies after any source change already queued.
		mPlayerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(videoView!=null)
				{
					videoView.setLooping(looping);
				}
			}
		});
	}

	@Override
	public int getBufferPercentage() {
		log("getBufferPercentage is unimplemented ");
		return 0;
	}

	@Override
	public int getVolume() {

		// 0 when no audio manager is reachable; otherwise the music stream volume.
		if(view==null||view.activity==null) return 0;
		if(view.activity.application ==null) return 0;
		if(view.activity.application.audioManager == null) return 0;
		return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public int getMaxVolume()
	{
		if(view.activity.application ==null) return 0;
		if(view.activity.application.audioManager == null) return 0;
		return view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void turnUpVolume()
	{
		if(view.activity.application ==null) return;
		if(view.activity.application.audioManager == null) return;
		// One step up from the current volume, with no clamp here.
		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				getVolume()+1, 0);
	}
	
	@Override
	public void turnDownVolume()
	{
		if(view.activity.application ==null) return;
		if(view.activity.application.audioManager == null) return;
		// One step down from the current volume, with no clamp here.
		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				getVolume()-1, 0);
	}
	
	public void setVolume(int index) {
		if(view.activity.application ==null) return;
		if(view.activity.application.audioManager == null) return;
		// Clamps to [0, max]: 20 with a maximum of 15 sets 15, and -3 sets 0.
		if (index > getMaxVolume())
			index = getMaxVolume();
		else if (index < 0)
			index = 0;
		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				index, 0);
	}
	
	/**
	 * Set the volume as a percentage (0-100) of the maximum volume
	 */
	public void setVolumeWithPercentage(int ratio) {
		// Negative ratios become 0 and there is no upper clamp. Integer division rounds down: 50
		// percent of 15 gives 7.
		if (ratio < 0) {
			ratio = 0;
		}
		if(view.activity.application ==null) return;
		if(view.activity.application.audioManager == null) return;
		int maxVolume = view.activity.application.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = ratio * maxVolume / 100;
		view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
				0);
	}
	
	public void setSoundOff() {
		
		if(view.activity.application ==null) return;
		if(view.activity.application.audioManager == null) return;
		// Mutes the whole music stream, not only this player.
		view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}
	
	public void setSoundOn() {
		if(view.activity.application ==null) return;
		if(view.activity.application.audioManager == null) return;
		// Unmutes only when the stream reports volume 0.
		if(getVolume()==0)
		{
			view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}

	/**
	 * Runs on the player thread; clamps the target to the current entry: with duration 60000,
	 * 90000 seeks to 60000 and -5 seeks to 0.
	 */
	private class SeekRunnable implements Runnable
	{
		public SeekRunnable(int msec) {
			this.msec = msec;
		}
		private int msec;
		@Override
		public void run() {

			log("In Player Thread, start running seekTo");
			PrisavoVideoView videoView = getVideoView();
			checkMuteOnPlayer();
			if(msec<0)
			{
				videoView.seekTo(0);
			}
			else if (msec > videoView.getDuration()) 
			{
				videoView.seekTo(videoView.getDuration());
			}
			else
			{
				videoView.seekTo(msec);
			}
			
			
			log("In Player Thread, stop running seekTo");
		}
	}
	
	@Override
	public void seekTo(int msec) {
		log("In Js Thread, start running seekTo" + msec);
		// The position is within the current entry, not across the playlist.
		mPlayerHandler.post(new SeekRunnable(msec));
	}

	@Override
	public void setOnCompletionListener() {
		System.out.println("setOnCompletionListener");
		// Only when a view exists; otherwise the call is logged and dropped.
		if(videoView!=null)
			videoView.setOnCompletionListener(onCompletionListener);
		else
		{
			log("when call setOnCompletionListener,find the videoview is null  ");
		}
	}

	public void setOnBufferingUpdateListener() {
		// getVideoView calls this once for each view it creates.
		if(videoView!=null&&onBufferingUpdateListener!=null)
			videoView.addOnBufferingUpdateListener(onBufferingUpdateListener);
		else
		{
			log("when call setOnBufferingUpdateListener,find the videoview is null  ");
		}
	}
	
	@Override
	public void setOnErrorListener() {
		// Applied on the player thread, after any queued source change.
		mPlayerHandler.post(new Runnable() {

			@Override
			public void run() {
				if(videoView!=null)
				{
					videoView.setOnErrorListener(onErrorListener);
				}
			}
		});
	}

	private void toastInfo(final String info) {
		// Shown through the UI handler, so it can be called from any thread.
		view.activity.uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				MyToast.makeText(view.activity, info, Toast.LENGTH_LONG)
				.show();
			}
		});
	}

	/**
	 * Sets the scale type of the video view
	 * @param scale
	 */
	public void setVideoViewScale(int scale){

		// 1 FILLSCREEN, 2 AUTO, 3 16:10, 4 16:9, 5 4:3, 6 WIDTH; other values leave the scale
		// unchanged.
		switch(scale){
			case 1:
			{
				getVideoView().setScaleType(ScaleType.FILLSCREEN);
			}break;
			case 2:{
				getVideoView().setScaleType(ScaleType.AUTO);
			}break;
			case 3:{
				getVideoView().setScaleType(ScaleType.W16H10);
			}break;
			case 4:{
				getVideoView().setScaleType(ScaleType.W16H9);
			}break;
			case 5:{
				getVideoView().setScaleType(ScaleType.W4H3);
			}break;
			case 6:{
				getVideoView().setScaleType(ScaleType.WIDTH);
			}break;
		}
	}
	@Override
	public void seekToWithPercentage(int ratio) {
		try {
			log(" seekToWithPercentage in Js Thread , start running . precentage" + ratio);
			if(urls==null) return;

			int size = urls.size();
			if (size == 1) {
				log(" seekToWithPercentage video_player getDuration:" + getDuration());
				// For a single entry the target is the duration scaled by the ratio: 120000 ms at
				// 25 gives 30000.
				int seekIndex = getDuration() * ratio / 100;
				log("seekToWithPercentage video_player seekIndex: " + seekIndex);
				seekTo(seekIndex);
				measumePlayedTime();
				start();
			} else {
				
				// 100 marks the last entry and sends "Completion" without loading it.
				if (ratio == 100) {
					mIndex = size - 1;
					measumePlayedTime();
					MessageManager.sendMessage(view, objectId, "Completion",curPlayingUrl);
				} else {

					for (int i = 1; i <= size; i++) {
						// Picks the first entry whose band contains the ratio: with 3 entries the
						// bands end at 33, 66 and 100, so 50 loads the second entry (mIndex 1)
						// from its start.
						if (ratio < (i * 100 / size)) {
							mIndex = i - 1;
							measumePlayedTime();
							String url = urls.get(mIndex).path;
							setDataSourceInner(url);
							start();
							break;
						}
					}

				}
			}
		} finally {
			log(" seekToWithPercentage in Js Thread , end running . mIndex:" + mIndex);
		}
	}

	@Override
	public String getPlayList() {
		// Null for a missing or empty list; otherwise each entry's "time,path" line, time in ms.
		if (urls == null || urls.isEmpty()) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (VideoAttr item : urls) {
			sb.append(item.toString());
		}

		return sb.toString();
	}

	@Override
	public void play(int index){
		// index must be a valid position in urls.
		mIndex = index; 
		measumePlayedTime();
		log("play "+index +" setDataSourceInner ...");
		String url = urls.get(index).path;
		setDataSourceInner(url);
		start();
	}
	
	@Override
	public void addPlayItem(int position, String url) {
		// New items get time 0 until prepared; urls must already exist from setDataSource.
		urls.add(position, new VideoAttr(url, 0));
	}

	@Override
	public void appendPlayItem(String url) {
		urls.add(new VideoAttr(url, 0));
	}

	@Override
	public void exec(String... arg0) {
		Log.e("wae", "function VideoPlayer.exec isn't implemented  ");
	}

	@Override
	public void destory() {
		log("destory VideoPlayer ");
		// Hides, stopping any playback, before the player thread is shut down.
		hide();
		handler.removeCallbacks(checkFreezeRunnable);
		// Player calls already queued still run before the thread ends.
		handlerThread.quitSafely();
		log("destory VideoPlayer 1 ");
		super.destory();
		log("destory VideoPlayer over!! "+videoView);
	}

	/**
	 * Parsed playlist; null until setDataSource, and replaced on each call.
	 */
	private List<VideoAttr> urls = null;

	/**
	 * Parses the playlist into urls and returns the first path
	 * @param url
	 * @return path of the first item
	 */
	private String getTrueUrl(String url) {

		// Replaces the whole playlist, then returns the first path to load.
		urls = getVideoVariableList(url);

		return urls.get(0).path;
	}

	/**
	 * One comma anywhere switches every line to "seconds,url" format; otherwise each line is a
	 * bare URL. Returns null for null or blank input, and can return an empty list when every line
	 * is skipped.
	 */
	private static List<VideoAttr> getVideoVariableList(String playlist) {
		List<VideoAttr> list = new ArrayList<VideoAttr>();
		if (playlist == null) {
			return null;
		}
		
		playlist = playlist.trim();
		if (playlist.equals("")) {
			return null;
		}
		
		if (playlist.indexOf(",") != -1) { // time,video_url format 

			// The regex matches a literal backslash followed by n; the split on real newlines is
			// used when it gives more lines.
			String[] lines = playlist.split("\\\\n");
			String[] lines2 = playlist.split("\n");
			if (lines2.length > lines.length) {
				lines = lines2;
			}
			if (lines.length == 0) {
				return null;
			}

			int size = lines.length;
			for (int i = 0; i < size; i++) {
				String line = lines[i];
				line = line.trim();
				String[] items = line.trim().split(",");

				// Lines without exactly two comma parts are skipped, so a URL that holds a comma
				// is dropped.
				if (items.length != 2 || items[1].trim().equals("")) {
					continue;
				}

				String s_time = items[0].trim();
				String s_url = items[1].trim();
				if (s_time.equals("") || s_url.equals("")) {
					continue;
				}

				int sec = (int) Float.parseFloat(s_time);
				int time = sec * 1000;

				VideoAttr va = new VideoAttr(s_url, time);

				list.add(va);
			}
		} else { // one url per line

			// This format splits only on a literal backslash-n; real newlines stay inside one
			// entry.
			String[] lines = playlist.split("\\\\n");
			if (lines.length == 0) {
				return null;
			}

			for (String item : lines) {
				String s_url = item.trim();
				if (s_url.equals("")) {
					continue;
				}

				VideoAttr va = new VideoAttr(s_url, 0);
				list.add(va);
			}

		}

		return list;
	}

	/**
	 * One playlist entry: path to load and duration in ms.
	 */
	private static class VideoAttr {
		private String path;
		private int time; // ms

		public VideoAttr(String path, int time) {
			super();
			this.path = path;
			this.time = time;
		}

		@Override
		public String toString() {
			// Writes the time in ms, a comma, the path and a real newline.
			return time + "," + path + "\n";
		}

	}
	
	@Override
	public void release()
	{
		// Without an activity, references are dropped on the calling thread without stopping
		// playback.
		if(view==null||view.activity==null)
		{
			log("view is null or view.activity is null!");
			if(videoView!=null)
			{
				videoView.setVisibility(android.view.View.GONE);
				videoView = null;
			}
			if(infoNotice_TV!=null)
			{
				infoNotice_TV.setVisibility(android.view.View.GONE);
				infoNotice_TV = null;
			}
			if(videoLayout!=null)
			{
				videoLayout.setVisibility(android.view.View.GONE);
				videoLayout = null;
			}
			return;
		}
		
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// The error listener is removed after stopping, so no replay starts during
				// teardown.
				if (videoView != null) {
					videoView.stopPlayback();
					videoView.setOnErrorListener(null);
				}
				
				view.activity.abs_layout.removeView(getVideoViewLayout());
				
				if(videoView!=null)
				{
					videoView.setVisibility(android.view.View.GONE);
					videoView = null;
				}
				if(infoNotice_TV!=null)
				{
					infoNotice_TV.setVisibility(android.view.View.GONE);
					infoNotice_TV = null;
				}
				if(videoLayout!=null)
				{
					videoLayout.setVisibility(android.view.View.GONE);
					videoLayout = null;
				}
				
				// Clears the references again a second later on the checker's handler.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						videoView = null;
						videoLayout = null;
						infoNotice_TV = null;
						
					}
				}, 1000);
			}
		});
	}
	
	private void resetVideoPlayerGlobDate()
	{
		// Clears the playlist state; the null curPlayingUrl makes rePlayVideo do nothing.
		mIndex = 0;
		mPlayedTime = 0;
		mPosition =0;
		urls = null;
		curPlayingUrl = null;
	}

	private void resetVideoPlayerUI()
	{
		// Drops the UI references without removing views, so the next getVideoView builds a new
		// view.
		abLayoutParams = null;
		videoView = null;
		videoLayout = null;
		infoNotice_TV = null;
	}
	
	public void hide(){
		Log.i("VideoPlayer", "Video Player Hide, videoview is "+videoView+":"+videoLayout);
		// Acts only when both the view and its layout exist; a playing video is stopped, so show
		// does not resume it.
		if(videoView==null) return;
		if(videoLayout!=null)
		{
			view.activity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					
					if(videoView==null) return;
					Log.i("VideoPlayer", "Video Player Hide, videoview hide first! ");
					videoView.setVisibility(View.INVISIBLE);
					videoView.invalidate();
					videoLayout.setVisibility(View.INVISIBLE);
					videoLayout.invalidate();
					if(videoView.isPlaying()) videoView.stopPlayback();
				}
			});
		}
	}
	
	public void setOnTop(boolean onTop) {
		Log.d("VideoPlayer", "setOnTop: "+onTop);
		// Runs on the calling thread with no UI hop; both z-order calls take the same flag.
		if(videoView != null) {
			Log.d("VideoPlayer", "setOnTop 2: "+onTop);
			videoView.setZOrderOnTop(onTop);
			videoView.setZOrderMediaOverlay(onTop);
		}
	}
	
	public void show(){
		// Makes the view and layout visible only; playback is not restarted.
		if(videoView==null) return;
		if(videoLayout!=null)
		{
			view.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					videoView.setVisibility(View.VISIBLE);
					videoView.invalidate();
					videoLayout.setVisibility(View.VISIBLE);
					videoLayout.invalidate();
				}
			});
		}
	}
	
	public void bringToFront(final boolean onlyVideoPlayer)
	{
		if(videoView==null) return;
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// true raises only the video view; false raises the owning view instead.
				if(onlyVideoPlayer)
				{
					videoView.bringToFront();
				}
				else 
				{
					view.bringToFront();
				}
			}
		});
	}

	public void enableExtraTrack(boolean enable) {
		// Changes the global setting only; enableMediaTrack on players already set up is
		// unchanged.
		WaeSettings.s().enableExtraMediaTracker = enable;
	}

	/**
	 * Receives every buffering percent that passes the enable_onBufferingUpdate gate, before
	 * throttling.
	 */
	private void setProcess(int percent) {
	}

	void cleanOKLisener()
	{
	}
	
	/**
	 * Called once from init on the UI thread.
	 */
	public void initview(){
	}
}
