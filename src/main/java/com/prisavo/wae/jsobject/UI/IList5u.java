/*
 * A list based on IList0 that shows rows with the list5itemu layout and a transparent selector.
 * The selected row's title is enlarged by ratio, and the previously selected title is returned to
 * the size read from the first selected title.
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

public class IList5u extends IList0 {

	@Override
	protected void initAdapter() {
		((ListView)iview).setSelector(new PaintDrawable(Color.TRANSPARENT));
		listAdapter = new SimpleAdapter2(view.activity, 
				getData(),
				//需要显示的数据
				R.layout.list5itemu
				//指定子项布局
				,new String[] { "title","logo" },
				//动态数组的Key
				new int[] { R.id.item5title,R.id.item5logo }
				//对应子项文件ID
				);
		((ListView)iview).setAdapter(listAdapter);
	}
	float default_size = -1;
	float ratio = 1.2f;
	TextView lastSelectedView = null;
	public void onListItemSelected(View view, int pos) {
		TextView title = (TextView)view.findViewById(R.id.item5title);
		if(title==null)return;
		// Taken once and shared by all rows, so with a 30 px title a selected row shows 36 px.
		if(default_size<0)
			default_size = title.getTextSize();
		
		if(lastSelectedView!=null){
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = title;
		 title.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
	}

	/**
	 * Restores the last enlarged title and forgets it; does nothing before the first selection.
	 */
	public void onListNothingSelected() {
		if(default_size<0)
			return;
		if(lastSelectedView!=null){
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = null;		
	}
}
