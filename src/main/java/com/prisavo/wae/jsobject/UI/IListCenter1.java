/*
 * Binds title, logobg and logo to the centred item layout after zeroing the divider and adding
 * bottom padding, and does nothing while ilist is null.
 */
package com.prisavo.wae.jsobject.UI;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IListCenter1 extends IList {
	@Override
	protected void initAdapter() {
		if (ilist == null) {
			return;
		}
		ilist.setPadding(0, 0, 0, 10);
		ilist.setDividerHeight(0);
		listAdapter = new SimpleAdapter2(
				view.activity,
				getData(),
				R.layout.ilistitem2c,
				new String[] {"title","logobg", "logo"},
		        new int[] {R.id.itemtitle2, R.id.itemflag, R.id.itemlogo2}
		);
		ilist.setAdapter(listAdapter);
	}
}
