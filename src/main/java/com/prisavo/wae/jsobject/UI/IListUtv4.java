/*
 * Sets up a list with a transparent selector and divider and binds each row's "title", "logo" and
 * "bg" data to the row's views through SimpleAdapter2. The selected row's title is enlarged by
 * ratio. default_size and lastSelectedView are shared by the two selection callbacks, so that only
 * one title is enlarged at a time and it is restored when selection moves or clears.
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

public class IListUtv4 extends IList0 {
	/**
	 * default_size stays -1 until the first selection records a title's pixel size; a 20px title
	 * then shows at 24px.
	 */
	float default_size = -1, ratio = 1.2f;
	TextView lastSelectedView = null;

	@Override
	protected void initAdapter() {
		ListView listview = (ListView) iview;
		PaintDrawable transparent = new PaintDrawable(Color.TRANSPARENT);
		listview.setSelector(transparent);
		listview.setDivider(transparent);
		setDividerHeight(5);
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.listutvitem, new String[] { "title", "logo", "bg" },
				new int[] { R.id.item5title, R.id.item5logo, R.id.item5bg });
		((ListView) iview).setAdapter(listAdapter);
	}

	@Override
	public void onListItemSelected(View v, int position) {
		TextView title = (TextView) v.findViewById(R.id.item5title);
		if (title == null)
			return;
		// The first selected title fixes the base size that every later row is reset to and scaled
		// from.
		if (default_size < 0)
			default_size = title.getTextSize();
		// Restore the previous title before enlarging the new one, so at most one title is
		// enlarged.
		if (lastSelectedView != null) {
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = title;
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size * ratio);
	}

	@Override
	public void onListNothingSelected() {
		// No row has been selected yet, so there is nothing to restore.
		if (default_size < 0)
			return;
		if (lastSelectedView != null) {
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = null;
	}
}
