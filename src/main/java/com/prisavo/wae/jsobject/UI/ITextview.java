/*
 * Wraps a single white TextView on a transparent background, 80px by default, as iview. A click on
 * it sends a "Click" message through MessageManager, tagged with this object's objectId. The
 * setters post their changes to the UI thread. Most of them return early until _create's runnable
 * has created ititle.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.prisavo.wae.jsobject.WAE.MessageManager;

public class ITextview extends IView {

	TextView ititle = null;
	String title = null;

	@Override
	public void show(boolean removeAllView) {
		// removeAllView is ignored and false is always passed.
		super.show(false); // keep old view
	}

	@Override
	public void _create() {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ititle = new TextView(view.activity);
				// Pixel units, matching setFontSize; setFontSize2 uses sp instead.
				ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80);
				ititle.setTextColor(Color.WHITE);
				ititle.setBackgroundColor(Color.TRANSPARENT);
				ititle.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageManager.sendMessage(view, objectId, "Click");
					}
				});
				iview = ititle;
			}
		});
	}

	/**
	 * 设置标题名称 参数表示要设置的标题内容，并显示该文字
	 */

	public void setText(final String title) {
		// Nothing is posted when the same text is already set.
		if (this.title != null && this.title.equals(title))
			return;
		this.title = title;
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				// The field is read when the task runs, so the newest title wins.
				ititle.setText(ITextview.this.title);
			}
		});
	}

	/**
	 * 设置文字大小 参数表示要设置的文字大小
	 */
	public void setFontSize(final float size) {
		if (ititle == null)
			return;
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		});

	}

	/**
	 * 设置文字大小 参数表示要设置的文字大小
	 */
	public void setFontSize2(final float size) {
		if (ititle == null)
			return;
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				// Sp units scale with the user's font-size setting.
				ititle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			}
		});

	}

	/**
	 * 设置文字颜色 参数表示要设置的文字颜色
	 */
	public void setTextColor(int color) {
		if (ititle == null)
			return;
		// A zero alpha byte is treated as opaque: 0x00FF0000 becomes 0xFFFF0000. Use setTextColor2
		// for explicit transparency.
		if ((color & 0xff000000) == 0)
			color |= 0xff000000;
		final int color_final = color;
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ititle.setTextColor(color_final);
			}
		});

	}

	/**
	 * 设置文字颜色 参数表示要设置的文字颜色
	 */
	public void setTextColor2(int color, int alpha) {
		if ( ititle == null )
			return;
		
		// This keeps the low 24 RGB bits and puts alpha's low byte on top. For example, color
		// 0x123456 with alpha 0x80 gives 0x80123456, and an alpha of 0x180 is masked to 0x80.
		final int color_final = (color & 0xffffff) | ((alpha & 0xff) << 24);
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ititle.setTextColor(color_final);
			}
		});
	}

	@Override
	public void focus(boolean focus) {
	}

	@Override
	public void hold(boolean delete) {
	}

}
