/*
 * Stages rows holding a number, logo and title, and on update rebinds them to the numbered item
 * layout on the UI thread. The background, fading edge and iTitle text size are set on the first
 * update only.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

public class IListKandy extends IList {

	boolean hasSetBackground = false;
	public void addData(int num, String logo, String title) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The number is stored as text, like every other bound value.
		map.put("num", Integer.toString(num));
		map.put("title", title);
		map.put("logo", logo);
		items.add(map);
	}
	public void update() {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				listAdapter = new SimpleAdapter2(
						view.activity,
						getData(),
						R.layout.ilistitemkandy,
						new String[] {"num","logo", "title"},
				        new int[] {R.id.itemnum, R.id.itemlogo, R.id.itemtitle}
				);
				ilist.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				// hasSetBackground makes this styling run only once per list object.
				if (!hasSetBackground) {
					hasSetBackground = true;
					Drawable dw = view.activity.getResources().getDrawable(R.drawable.ilistbgoutrigger);
					iview.setBackground(dw);
					ilist.setVerticalFadingEdgeEnabled(false);
					iTitle.setTextSize(25);
				}
				Log.d("IView", "IList update over");
			}
		});
	}
	
}
