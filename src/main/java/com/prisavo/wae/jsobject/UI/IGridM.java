/*
 * Shows rows in a six-column grid with no spacing and a transparent selector, and binds only title
 * and image to its item layout. Its addDataByJson parses the string on the calling thread, then on
 * the UI thread appends one row per inner array without clearing items, so repeated calls add to
 * the grid. Null or non-array entries are skipped, and an unparseable string adds nothing.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridM extends IGridBase2 {
	protected void init() {
		numColumn = 6;
		spacingV = 0;
		spacingH = 0;
		super.init();
	}

	protected void _after_Create() {
		igrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	public SimpleAdapter2 getAdapter() {
		return new SimpleAdapter2(view.activity, getData(), //
				R.layout.griditemm,//
				new String[] { "title", "image" },//
				new int[] { R.id.item_title, R.id.item_image }) {

			@Override
			public boolean isOnMeasure() {
				Log.d("IGRID", "gridOnMeasure for getView : " + gridOnMeasure);
				return gridOnMeasure;
			}
		};
	}

	/**
	 * Appends rather than replaces: ["A","a.png"] adds a row with title "A" and image "a.png".
	 */
	@Override
	public void addDataByJson(String jsonString) {
		try {
			final JSONArray jarr = new JSONArray(jsonString);
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> map = null;
					for (int i = 0; i < jarr.length(); i++) {
						if (jarr.isNull(i)) {
							continue;
						}
						try {
							JSONArray jsonArray = jarr.getJSONArray(i);
							if (jsonArray == null) {
								continue;
							}
							map = new HashMap<String, Object>();
							map.put("title", jsonArray.optString(0));
							map.put("image", jsonArray.optString(1));
							items.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
