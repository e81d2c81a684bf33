package com.prisavo.wae.jsobject.UI;

import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5u2 extends IList0 {

	@Override
	protected void initAdapter() {
		((ListView)iview).setSelector(new PaintDrawable(0));
		listAdapter = new SimpleAdapter2(view.activity, 
				getData(),
				//需要显示的数据
				R.layout.list5itemu2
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
		TextView tv0 = (TextView)view.findViewById(R.id.item5title);
		if(tv0==null)return;
		// The first selected title's px size becomes the base for every row, so titles of other
		// sizes are reset to it. 30 px shows as 36 px.
		if(default_size<0)
			default_size = tv0.getTextSize();
		
		if(lastSelectedView!=null){
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = tv0;
		 tv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
	}

	public void onListNothingSelected() {
		// No base size yet means nothing was enlarged.
		if(default_size<0)
			return;
		if(lastSelectedView!=null){
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView = null;		
	}
}
