/*
 * Shows rows in a five-column grid with no spacing and a transparent selector, and binds title,
 * image, lock, fav, quality and year to the griditemmovie2h layout. addDataByJson appends rows on
 * the UI thread without clearing items, and an unparseable string adds nothing.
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

public class IGridMovie2h extends IGridBase2 {

	protected void init() {
		numColumn = 5;
		spacingV = 0;
		spacingH = 0;
		super.init();
	}

	protected void _after_Create() {
		igrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Keys and view ids pair by index, so quality goes to item_q and year goes to item_y.
	 */
	public SimpleAdapter2 getAdapter() {
		return new SimpleAdapter2(view.activity, getData(), //
				R.layout.griditemmovie2h,//
				new String[] { "title", "image", "lock", "fav", "quality", "year" },//
				new int[] { R.id.item_title, R.id.item_image, R.id.item_lock, R.id.item_fav, R.id.item_q, R.id.item_y }) {

			@Override
			public boolean isOnMeasure() {
				Log.d("IGRID", "gridOnMeasure for getView : " + gridOnMeasure);
				return gridOnMeasure;
			}
		};
	}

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
							map.put("lock", jsonArray.optString(2));
							map.put("fav", jsonArray.optString(3));
							map.put("ts", jsonArray.optString(4));
							map.put("quality", jsonArray.optString(5));
							map.put("year", jsonArray.optString(6));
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
