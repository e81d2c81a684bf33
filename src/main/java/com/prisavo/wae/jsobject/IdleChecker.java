/*
 * Tracks how long the user has been inactive, using the activity's lastActivedSecond as the shared
 * clock, and reacts in two separate ways. setIdleAlarm arms a one-shot timer on the view that
 * sends an "IdleAlarm" message to the page once idle time reaches the given seconds; the timer
 * reschedules itself while activity pushes the deadline back. setMaxIdleTime starts one static
 * background watcher that checks every 10 seconds. Past the limit, it shows a 30-second countdown
 * dialog on the UI thread that finishes or restarts the app unless a key or touch cancels it.
 * Cancelling resets lastActivedSecond, which both mechanisms read.
 */
package com.prisavo.wae.jsobject;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class IdleChecker extends WaeAbstractJsObject{

	/**
	 * {C} is replaced by the seconds left; only its first occurrence, since replaceFirst is used.
	 */
	String messageStr = "Live TV will close in ({C}) seconds, press any key to cancel.";
	@Override
	protected void init() {
		// Seeds the clock only when unset, so a checker created on a later page keeps the earlier
		// activity time.
		if (this.view.activity.lastActivedSecond <= 0)
		{
			this.view.activity.lastActivedSecond = System.currentTimeMillis() / 1000;
		}

	}

	@Override
	public void destory(){
		if (IdleThread != null){
			IdleThread = null;
		}
		MaxIdle_Sec = -1;
		super.destory();
	}

	public int getActivedSecond(){
		return (int)this.view.activity.lastActivedSecond;
	}


	public int getIdleTime(){
		if (this.view == null || this.view.activity == null )
		{
			return 0;
		}

		long sysSec = System.currentTimeMillis() / 1000;
		// Seconds since the last activity: last 1000 and now 1045 give 45.
		return (int)(sysSec - this.view.activity.lastActivedSecond) ;
	}

	public boolean isPaused(){
		return this.view.activity.isPaused;
	}

	public void setMessage(String str){
		messageStr = str;
	}

	int idle_alarm = -1;
	Runnable idle_task = null;

	/**
	 * Calling this again reuses the same runnable, and removeCallbacks drops the pending run, so
	 * only one check is queued.
	 */
	public boolean setIdleAlarm(int sec){
		Log.d("IdleChecker","set idle alarm " + sec  + " : view: " + this.view );

		// reset active time
		this.view.activity.lastActivedSecond = System.currentTimeMillis()/1000;


		idle_alarm = sec;
		if (idle_task == null){
			idle_task = new Runnable() {

					@Override
					public void run() {
						Log.d("IdleChecker","set idle alarm fired at " + view );
						if (view == null) return;
						// While a fullscreen player runs, the check is postponed by half the
						// period, e.g. 30 s for a 60 s alarm.
						if (fullscreen_player_isplaying)
						{
							log("fullscreen_player_isplaying is true , skip alarm calling");
							view.postDelayed(this,idle_alarm*1000/2);
							return;
						}

						int cidletime = getIdleTime();
						Log.d("IdleChecker","get idle time " + cidletime + " at  task: " + this);
						if (cidletime >= idle_alarm)
						{
							Log.d("IdleChecker","get idle time cidletime call event2 " + view + " : " + objectId);
							// Sent once: the task is not reposted, so a further alarm needs
							// another setIdleAlarm call.
							MessageManager.sendMessage(view,objectId,"IdleAlarm",view.activity.isPaused, cidletime, idle_alarm);
						}
						else
						{
							// Waits only for the remaining time: with a 60 s alarm and 20 s idle,
							// the next check comes 40 s later.
							view.postDelayed(this,(idle_alarm-cidletime) * 1000);
						}
					}
			};
		}
		view.removeCallbacks(idle_task);
		Log.d("IdleChecker","set idle alarm delay after " + idle_alarm );
		view.postDelayed(idle_task, idle_alarm*1000);
		return true;
	}

	/**
	 * Static, so one watcher thread serves all instances; that thread reads the view of the
	 * instance that created it.
	 */
	static  Thread IdleThread = null;
	static int MaxIdle_Sec = -1;

	public void setMaxIdleTime( int sec ) {
		Log.d("IdleChecker", "IdleCheck set max idle time: " + sec + " : " + IdleThread );
		IdleChecker.MaxIdle_Sec = sec;
		// A call while the watcher runs only changes the limit it compares against.
		if ( IdleThread == null) {
			IdleThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while ( IdleChecker.MaxIdle_Sec > 0 ) {
						Log.d("IdleChecker", "IdleCheck max idle time: " + IdleChecker.MaxIdle_Sec );
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) { }
						if ( IdleChecker.MaxIdle_Sec < 0 )
							break;
						// A negative lastActivedSecond also ends the watcher.
						if ( view == null || view.activity.lastActivedSecond < 0  )
							break;
						long sysSec = System.currentTimeMillis()/1000;
						long idletime = sysSec - view.activity.lastActivedSecond;
						Log.d("IdleChecker", "IdleCheck  check idle time: " + idletime + ":" + IdleChecker.MaxIdle_Sec );
						// Strictly greater: with a 60 s limit, an idle time of exactly 60 does not
						// trigger.
						if ( idletime > IdleChecker.MaxIdle_Sec ) {
							Log.d("IdleChecker", "IdleCheck show dialog check idle time: " + idletime + " > " + IdleChecker.MaxIdle_Sec);
							view.activity.runOnUiThread(
								new Runnable() {
									public void run() {
										showExitDialog();
									}
								}
							);
						}
					}
					// Clearing the reference lets a later setMaxIdleTime start a new watcher.
					IdleChecker.IdleThread = null;
				}
			});
			IdleThread.start();
		}
	}

	ExitDialog exitdlg = null;

	public void showExitDialog() {
		// One countdown at a time: the watcher asks again every 10 s while the page stays idle.
		if (exitdlg != null && exitdlg.isShowing()) {
			return;
		}
		exitdlg = new ExitDialog(this.view.activity);
		exitdlg.showDlg();
	}

	public static boolean restart_app = false;
	public static boolean fullscreen_player_isplaying = false;

	public class ExitDialog extends ProgressDialog {

		Handler handler = null;
		WaeActivity mActivity = null;
		int cancel_count = 30;
		public ExitDialog(WaeActivity activity) {
			super(activity);
			this.mActivity = activity;
			handler = new Handler();
		}

		void finishActivity()
		{
			// Schedules the launch intent 300 ms ahead through AlarmManager and then ends the
			// process, so the app starts again; without restart_app the activity just finishes.
			if (restart_app)
			{
				Context context =  mActivity.getBaseContext();
	            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName() );
	            PendingIntent mPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, mStartActivity,PendingIntent.FLAG_ONE_SHOT);
	            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, mPendingIntent);
	            System.exit(0);
			}
			mActivity.finish();
		}
		Runnable cancel_worker = new Runnable() {
			@Override
			public void run() {
				// Post-decrement: the first tick checks 30 and shows 29. The tick that finds 1
				// finishes the activity, about 30 s after showDlg displayed 30.
				if (cancel_count-- > 1)
				{
					String newstr = messageStr.replaceFirst("\\{C\\}", "" + cancel_count);
					// Inside this inner class, setMessage resolves to ProgressDialog's method, not
					// IdleChecker.setMessage.
					setMessage(newstr);
					handler.postDelayed(this, 1000);
				}
				else
				{
					finishActivity();
				}
			}
		};

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Any key or touch counts as activity and stops the countdown; the event is still
			// passed on.
			cancelDlg();
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			cancelDlg();
			return super.dispatchTouchEvent(ev);
		}

		void cancelDlg() {
			// Resetting the clock keeps the watcher from reopening the dialog until the full limit
			// passes again.
			mActivity.lastActivedSecond = System.currentTimeMillis()/1000;
			Log.d("IdleChecker", "IdleCheck set new last update time: " + mActivity.lastActivedSecond);
			this.cancel();
			handler.removeCallbacks(cancel_worker);
		}

		void showDlg() {
			cancel_count = 30;
			String newstr = messageStr.replaceFirst("\\{C\\}", "" + cancel_count);
			setMessage(newstr);
			// Default cancel handling is off; key and touch dispatch close the dialog through
			// cancelDlg instead.
			setCancelable(false);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
			show();
			handler.postDelayed(cancel_worker, 1000);
		}
	};
}
