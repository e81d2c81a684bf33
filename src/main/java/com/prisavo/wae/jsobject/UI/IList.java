/*
 * Builds on IList0 by taking the created iview as the ListView and making a title label and the
 * adapter on the UI thread.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A list with IList0's keys, selection and events, whose adapter shows the rows as addData fills
 * them (no staging). ilist is the list itself; iTitle is the list's title label.
 */
public class IList extends IList0 {

	ListView ilist = null;
	TextView iTitle = null;

	@Override
	public void _create() {
		super._create();
		// ilist and iTitle stay null until this runs on the UI thread, after _create has returned.
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ilist = (ListView) iview;
				iTitle = new TextView(view.activity);
				initAdapter();
			}
		});
	}

	/** IListCenter1 shows a row's third value (bg) as its flag, under "logobg". */
	@Override
	List<Map<String, Object>> getData() {
		for (Map<String, Object> row : items) {
			// The rows are changed in place each time getData is called.
			row.put("logobg", row.get("bg"));
		}
		return items;
	}
}
