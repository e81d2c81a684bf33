/*
 * Builds a loading bar: a horizontal layout on a semi-transparent black background, holding a
 * spinning progress indicator and a text label, stored as iview. All view work is posted to the UI
 * thread. The fields stay null until _create's runnable has run, and setMessage and setFontSize
 * return early until then. When tmp_fix_autohide is set, show also schedules the bar to be hidden
 * three seconds later.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class ILoadingBar extends IView {

	android.widget.ProgressBar ibar = null;
	/**
	 * This is static, so it affects every instance; it is read only when _create's runnable builds
	 * the views.
	 */
	static public boolean mShowCircle = true; // 是否显示圆圈
	TextView ititle = null;
	String message = null;
	// when set, show() hides the view again after 3 seconds
	static public boolean tmp_fix_autohide = false;
	@Override
	public void show(boolean removeAllView) {
		// false is passed whatever removeAllView is.
		super.show(false); // keep old view
		if (!tmp_fix_autohide)
			return;
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				// iview is checked when the delayed task runs, not when it is scheduled.
				if (iview == null)
					return;
				iview.setVisibility(View.GONE);
			}
		}, 3000);
	}

	@Override
	public void hide() {
		// The null check runs inside the posted task, so it sees iview as it is on the UI thread.
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The  View isn't exist,you can't hide it!");
					return;
				}
				iview.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void _create() {
		// ibar, ititle and iview are assigned only when this runnable runs on the UI thread, not
		// when _create returns.
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ibar = new android.widget.ProgressBar(view.activity);
				ibar.setFocusable(false);
				ibar.setFocusableInTouchMode(false);
				ititle = new TextView(view.activity);
				LinearLayout loadingbar = new LinearLayout(view.activity);
				loadingbar.setOrientation(LinearLayout.HORIZONTAL);
				loadingbar.setBackgroundColor(Color.TRANSPARENT);
				// 进度条设置
				LayoutParams sbpParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

				sbpParams.leftMargin = 20;
				sbpParams.bottomMargin = 2;
				sbpParams.topMargin = 2;

				// 文本设置
				LayoutParams sptitleParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				sptitleParams.leftMargin = 60;
				sptitleParams.bottomMargin = 2;
				sptitleParams.topMargin = 2;

				ibar.setLayoutParams(sbpParams);
				if (!mShowCircle)
					ibar.setVisibility(View.GONE);
				ititle.setLayoutParams(sptitleParams);
				// This one-argument call uses scaled sp units, while setFontSize sets pixels.
				ititle.setTextSize(26);
				// This replaces the transparent background set earlier with black at alpha 0xa0.
				loadingbar.setBackgroundColor(0xa0000000); // default show
															// background
				loadingbar.addView(ibar);
				loadingbar.addView(ititle);
				iview = loadingbar;
				ibar.setProgress(0);
			}
		});
	}

	// 设置标题名称
	public void setMessage(String message) {
		if (ibar == null)
			return;
		// Posting is skipped when the text is unchanged; the first message is always posted.
		if (this.message == null)
			this.message = message;
		else if (this.message.equals(message))
			return;
		else
			this.message = message;

		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field is read at run time, so if several updates are queued, the latest
				// message is what shows.
				ititle.setText(ILoadingBar.this.message);
			}
		});
	}

	// 设置文字大小
	public void setFontSize(final float size) {
		if (ititle == null)
			return;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		});
	}

	/**
	 * focus and hold do nothing for this view.
	 */
	@Override
	public void focus(boolean focus) {
	}

	@Override
	public void hold(boolean delete) {
	}

}
