/*
 * Binds title, logo and bg to a layout with a transparent selector and divider, and enlarges the
 * selected row's title by ratio while restoring the previously enlarged one.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IListUtv3 extends IList0 {

	float default_size = -1;
	float ratio = 1.2f;
	TextView lastSelectedView = null;
	@Override
	protected void initAdapter() {
		ListView ilist=(ListView)iview;
		PaintDrawable pd = new PaintDrawable(Color.TRANSPARENT);
		ilist.setSelector(pd);
		ilist.setDivider(pd);
		// A five-pixel transparent divider works as spacing between rows.
		setDividerHeight(5);
		listAdapter = new SimpleAdapter2(
				view.activity,
				getData(),
				R.layout.listutvitem,
				new String[] {"title","logo", "bg"},
				new int[] {R.id.item5title, R.id.item5logo, R.id.item5bg}
		);
		((ListView)iview).setAdapter(listAdapter);
	}

	@Override
	public void onListItemSelected(View v, int position) {
		TextView title = (TextView)v.findViewById(R.id.item5title);
		if (title == null) {
			return;
		}
		// The first title seen fixes default_size in pixels: 20px becomes 24px when selected at
		// ratio 1.2.
		if (default_size < 0) {
			default_size = title.getTextSize();
		}
		if (lastSelectedView != null) {
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = title;
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
	}
	
	@Override
	public void onListNothingSelected() {
		// Before any selection there is no size to restore.
		if (default_size < 0) return;
		if (lastSelectedView != null) {
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = null;
	}

}
