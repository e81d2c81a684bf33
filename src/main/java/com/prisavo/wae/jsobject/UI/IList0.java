/*
 * Wraps an Android ListView for a script-driven UI: _create builds the list on the UI thread, and
 * its key, selection and click callbacks become named messages (Selected, Click, Keydown,
 * KeyLongPress, Focus, Blur) sent through MessageManager with the object's id. Selection and click
 * reports pass through a Handler with a delay, so rapid changes collapse into one report. Row data
 * is staged in items by addData or addDataByJson and reaches the screen only when update copies it
 * into nitems and builds a new adapter. Subclasses replace initAdapter and the two selection hooks
 * to change row layout and styling.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a template for list view .
 *
 */
public class IList0 extends IView {
	/**
	 * Delay in milliseconds before a queued Selected or Click report is sent; each new report of
	 * the same kind cancels the pending one.
	 */
	public int delayMillis = 150;
	/**
	 * Message codes used as msg.what on the handler to tell selection reports from click reports.
	 */
	public static int SelectEvent = 100, ClickEvent = 101;
	public void setDelayMillis(int delay){
		delayMillis = delay;
	}
	Handler handler = null;
	SimpleAdapter2 listAdapter = null;
	/**
	 * actived_pos is the row checked when the list lost focus, or -1; selectd_pos is the last
	 * position reported as Selected, used to drop repeats.
	 */
	int actived_pos=-1,selectd_pos=-1;
	/**
	 * When true, selecting the position already reported produces no new Selected message;
	 * setSelectedMode changes it.
	 */
	boolean filterMoreSelectedEvent = true;
	protected void init(){
		super.init();
	}
	/**
	 * When true, focus changes and setChecked leave the rows' checked state alone.
	 */
	boolean disableAutoChecked = false;	 
	
	@Override
	public void _create() {
		// Returns once the list exists; iview is only set inside the UI-thread runnable below, so
		// it stays null until that runs.
		if(iview != null)
			return;
		if(handler == null){
			// Created once and reused; it turns delayed SelectEvent and ClickEvent messages into
			// Selected and Click messages carrying the row position in arg1.
			handler = new Handler(){
			      public void handleMessage(Message msg) {
			    	  log("ILIST0 handleMessage : "+msg.what);
			    	  if(msg.what==SelectEvent){
			    		  int pos1 = msg.arg1;
			    		  MessageManager.sendMessage(view, objectId, "Selected", pos1);
			    	  }
			    	  else if(msg.what==ClickEvent){
			    		  int pos1 = msg.arg1;
			    		  MessageManager.sendMessage(view, objectId, "Click", pos1);			    	
			    	  }
			          super.handleMessage(msg);
			      }
			  };			
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				ListView lv = new ListView(view.activity){
					int longPressKeyCode = -1;
					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						if(longPressKeyCode == keyCode ){
							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
							longPressKeyCode = -1;
							return true;
						}
						else longPressKeyCode = -1;
						return super.onKeyUp(keyCode, event);
					}
					// 确定按钮需要长按事件，所以要传递到上层
					public boolean onKeyLongPress(int keyCode, KeyEvent event) {
						MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
						return true;
					}
					
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						     if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
							     event.startTracking();//检测长按事件
						}
						return super.onKeyDown(keyCode, event);
					}
					
					@Override
					public boolean dispatchKeyEvent(KeyEvent e) {
						// A hidden list reports every key as unhandled, so it neither consumes
						// keys nor sends Keydown.
						if(getVisibility() != View.VISIBLE)
							return false;
						boolean result = super.dispatchKeyEvent(e);
						int keyCode = e.getKeyCode();
						// Only key-down events the list itself did not handle are forwarded, so
						// arrow keys that move the selection are not reported twice.
						if((!result) && e.getAction() == KeyEvent.ACTION_DOWN
								&& (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
								|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
							// requires to call user definition keydown
							MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
							return true;
						}
						return result;
					}					
					
					
					@Override
					protected void onFocusChanged(boolean gainFocus,
							int direction, Rect previouslyFocusedRect) {
						super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
						log("ILIST0 onFocusChanged gainFocus: "+gainFocus);
						// On losing focus the current row is marked checked and remembered, so the
						// last choice stays visible; selectd_pos is reset so the first selection
						// after focus returns is not filtered as a repeat.
						if(gainFocus == false){
							int pos = this.getSelectedItemPosition();
							log("ILIST0 onFocusChanged getSelectedItemPosition: "+pos);
							if(disableAutoChecked == false)this.setItemChecked(pos, true);
							
							actived_pos = pos;
							selectd_pos = -1;
						}
						else{
							//恢复
							log("ILIST0 onFocusChanged actived_pos: "+actived_pos);
							// On regaining focus the remembered row is unchecked, leaving only the
							// selector to show the current row.
							if(actived_pos>=0){
								if(disableAutoChecked == false)this.setItemChecked(actived_pos, false);
								actived_pos = -1;
							}
						}							
					}
					
				};
				// The list starts unfocusable; focus and focusItem make it focusable when the
				// script asks.
				lv.setFocusable(false);
				lv.setVerticalScrollBarEnabled(false);
				lv.setFadingEdgeLength(0);

				// Single choice mode lets setItemChecked mark one row at a time.
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				lv.setDividerHeight(0);
				lv.setSelector(view.activity.getResources().getDrawable(R.drawable.itemselector));
				
				lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Reported positions exclude header rows: with one header, adapter
						// position 3 is sent as 2.
						sendSelectMessage(position - lv.getHeaderViewsCount());
						onListItemSelected(view,position);

					}

					public void onNothingSelected(AdapterView<?> arg0) {
						onListNothingSelected();
					}

				});
				lv.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Any key that reaches the list makes ilayer visible again if it is set
						// and hidden.
						if(ilayer != null && ilayer.getVisibility() != View.VISIBLE)ilayer.setVisibility(View.VISIBLE);
						int pos = lv.getSelectedItemPosition();
						switch (keyCode) {
							// 五路键 uparrow
							case android.view.KeyEvent.KEYCODE_DPAD_UP: 
								// At the first row, up is reported as Keydown with the row
								// position and consumed, so the script can move focus out of the
								// list; both the down and up events are consumed.
								if(pos == 0){
									Log.d("ILIST", "item keydown at top  ");
									if(event.getAction() == KeyEvent.ACTION_DOWN)
										MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
									return true;
								}	
								return false;
							// 五路键 downarrow
							case android.view.KeyEvent.KEYCODE_DPAD_DOWN: 
								// Same rule at the last row for down: the raw selected position is
								// compared with getCount() - 1, both of which include header and
								// footer rows.
								if(lv.getSelectedItemPosition()>=lv.getCount()-1){
									Log.d("ILIST", "item keydown at bottom ");
									if(event.getAction() == KeyEvent.ACTION_DOWN) 
										MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
									return true;
								}	
								
								return false;
							// 五路键 for listselect
							case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
							// Reported at once, not through the delayed handler. Returning true
							// keeps the ListView's own click handling from running, so a held key's
							// long press is handed to onKeyLongPress here.
							case android.view.KeyEvent.KEYCODE_ENTER:{
								if(event.isLongPress()){
									return v.onKeyLongPress(keyCode, event);
								}
								if(event.getAction() == KeyEvent.ACTION_DOWN){
									Log.d("ILIST", "file:: item keydown to fire click:  "+keyCode);
									MessageManager.sendMessage(view, objectId, "Keydown", keyCode, lv.getSelectedItemPosition() - lv.getHeaderViewsCount());
									MessageManager.sendMessage(view, objectId, "Click", lv.getSelectedItemPosition() - lv.getHeaderViewsCount());
								}
								return true;
							}
							case android.view.KeyEvent.KEYCODE_VOLUME_MUTE:
							case android.view.KeyEvent.KEYCODE_PAGE_UP:
							case android.view.KeyEvent.KEYCODE_PAGE_DOWN:
							case android.view.KeyEvent.KEYCODE_VOLUME_DOWN: 
							case android.view.KeyEvent.KEYCODE_VOLUME_UP:
								//这些键交给parent处理，不需要自行处理
								return false;
							// Any other key is reported as Keydown on key down and consumed on
							// both down and up, so the parent never sees it.
							default:
								if(event.getAction() == KeyEvent.ACTION_DOWN)
									MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
								break;
						}
						return true;
					}
				});
				lv.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						log("onItemClick : "+position+" view is "+view);
						sendClickMessage(position - lv.getHeaderViewsCount());
					}
					
				});
				
				
				iview = lv;
				
				initAdapter();
			}
		});
	}
	public void setSelectedMode(boolean value){
		filterMoreSelectedEvent = value;
	}
	void sendSelectMessage(int pos){
		log("ILIST0 : item selected : "+pos +" filterMoreSelectedEvent " +filterMoreSelectedEvent);
		// With filtering on, selecting row 2 twice in a row sends Selected only once.
		if(filterMoreSelectedEvent && selectd_pos == pos){
			//多选一模式，只处理执行一次
			log("ILIST0 filter selectevent for "+pos);
			return;
		}
		selectd_pos = pos;
		// Cancelling the queued report first means that moving through rows 1, 2 and 3 within
		// delayMillis delivers only Selected 3.
		handler.removeMessages(SelectEvent);
		Message msg = new Message();
		msg.what = SelectEvent;
		msg.arg1 = pos;
		handler.sendMessageDelayed(msg, delayMillis);		
	}
	void sendClickMessage(int pos){
		log("ILIST0 : item clicked : "+pos);
		// A click is first recorded as a selection, so the script gets Selected for the row
		// (unless it was already the last one reported) before Click.
		sendSelectMessage(pos);
		
		handler.removeMessages(ClickEvent);
		Message msg = new Message();
		msg.what = ClickEvent;
		msg.arg1 = pos;
		handler.sendMessageDelayed(msg, delayMillis);
	}
	public void setDividerHeight(int h){
		ListView lv = (ListView)iview;
		lv.setDividerHeight(h);
	}
	/**
	 * The position is stored even when auto checking is off, so the next focus gain resets
	 * actived_pos to -1.
	 */
	public void setChecked(final int pos1){
		//repeat focus make item checked
		actived_pos = pos1;
		
		if(disableAutoChecked)return;
		
		view.activity.runOnUiThread( new Runnable(){
			public void run(){	
				((ListView)iview).setItemChecked(pos1, true);
			}
		});
	}
	
	@Override
	@JavascriptInterface
	public void focus(final boolean doFocus) {
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}				
				// Gaining focus makes the list focusable, records it as last_focused and as the
				// activity's topView, then reports Focus.
				if(doFocus){
					last_focused = iview;
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					iview.requestFocusFromTouch();
					//处理back键
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");					
				}
				else {
					// last_focused is cleared only if it still points at this list; focus moves
					// back to the container view and Blur is reported.
					if(last_focused == iview)last_focused = null;
					iview.clearFocus();
					view.requestFocus();
					view.activity.topView = view;
					MessageManager.sendMessage(view, objectId, "Blur");
				}
			}
		});
	}
	/**
	 * items is the staging list filled by clear, addData and addDataByJson; nitems is the list the
	 * adapter shows, replaced by update.
	 */
	ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> nitems = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> getData() {
		return nitems;
		
	}
	/**
	 * Returns -1 before any adapter exists; otherwise the raw ListView position, which counts
	 * header rows.
	 */
	public int getSelectedItemPosition(){
		if(listAdapter==null)return -1;
		return ((ListView)iview).getSelectedItemPosition();
	}
	public void clear(){
		// Replaces only the staging list; rows on screen stay until update is called.
		items = new ArrayList<Map<String, Object>>();
	}
	public void addData(String title, String logo, String bg){
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("title", title);  
        map.put("logo", logo);  
        map.put("bg", bg);
        items.add(map);  
	}
	/**
	 * The JSON is parsed on the caller's thread; if it is malformed, the error is printed and
	 * items is left as it was.
	 */
	public void addDataByJson(String data){
		try {
			final JSONArray jarr = new JSONArray(data);
			view.activity.runOnUiThread(new Runnable(){
				public void run(){
					// Each row array gives title, logo, bg, flag and ts by index; optString fills
					// missing entries with an empty string, so [["A","a.png"]] gives title "A",
					// logo "a.png" and empty bg, flag and ts. Null entries and entries that are
					// not arrays are skipped.
					items.clear();
					for(int i = 0 ; i < jarr.length();  i++){
						if(jarr.isNull(i))continue;
						try {
							JSONArray row = jarr.getJSONArray(i);
							if(row != null){
								Map<String, Object> map = new HashMap<String, Object>();  
								map.put("title", row.optString(0));  
								map.put("logo", row.optString(1));  
								map.put("bg", row.optString(2));
								map.put("flag", row.optString(3));
								map.put("ts", row.optString(4));
								items.add(map);
							}							
						} catch (JSONException e) {
						}
					}
				}
			});
					
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void update(){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				// A fresh copy is shown, so later changes to items do not reach the screen until
				// the next update.
				nitems = new ArrayList<Map<String, Object>>();
				nitems.addAll(items);
				initAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});
		
		// Runs on the caller's thread right away, not inside the queued runnable.
		actived_pos = -1;
	}
	public void updateAt(int i, String data){
		log("list update at "+i+" data: "+data);
		Map<String, Object> map = nitems.get(i);
		try {
			JSONObject json = new JSONObject(data);
			// Only keys the row already has are changed; keys in the JSON that the row lacks are
			// ignored.
			for(String key : map.keySet()){
				if(json.has(key)){
					String value = json.getString(key);
					map.put(key, value);
					log("update key "+ key+" : "+value);
				}
			}
			
			nitems.set(i, map);
			// The row's on-screen child is found relative to the first visible row, e.g. i = 7
			// with first visible 5 gives child 2; getChildAt returns null when the row is off
			// screen.
			View convertView = ((ListView)iview).getChildAt(i - ((ListView)iview).getFirstVisiblePosition());
				listAdapter.getView(i, convertView,(ListView)iview);
			log("notify to update .... "+i);
		} catch (JSONException e) {
			e.printStackTrace();
			log("meet exception: "+e.getLocalizedMessage());
		}
	}
	/**
	 * Binds "title" to itemtitle and "logo" to itemlogobg; called from _create after the list is
	 * built and from update after nitems is replaced.
	 */
	protected void initAdapter(){
		listAdapter = new SimpleAdapter2(view.activity, 
				getData(),
				//需要显示的数据
				R.layout.ilist0item,
				//指定子项布局
				new String[] { "title","logo" },
				//动态数组的Key
				new int[] { R.id.itemtitle,R.id.itemlogobg }
				//对应子项文件ID
				);
		((ListView)iview).setAdapter(listAdapter);
	}
	/**
	 * Returns -1 before any adapter exists; otherwise the adapter's own row count.
	 */
	public int getItemCount(){
		if(listAdapter == null)return -1;
		return listAdapter.getCount();
	}
	public void selectItem(final int pos){
		view.activity.runOnUiThread( new Runnable(){
			public void run(){
				if(iview == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}
				
				ListView lv = (ListView)iview;
				  ViewGroup lvChild = (ViewGroup) lv.getChildAt(pos - lv.getFirstVisiblePosition());

				  // A row already on screen keeps its current top offset; otherwise it is placed
				  // 100 px from the top.
				  if (lvChild != null) {
					  lv.setSelectionFromTop(pos, lvChild.getTop());
				  } else {
					  lv.setSelectionFromTop(pos, 100);
				  }
				}
		});		
	}
	public void focusItem(final int pos){
		log("ILIST0 focusItem : "+pos);
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}
				// A hidden list is not focused and no Focus message is sent.
				if(iview.getVisibility() != View.VISIBLE){
					log("ivew is not visible! "+iview.getVisibility());
					return;
				}
				iview.setFocusable(true);
				iview.setFocusableInTouchMode(true);
				iview.requestFocus();
				iview.requestFocusFromTouch();
				//处理back键
				view.activity.topView = iview;
				
				ListView lv = (ListView)iview;
				if(lv.getSelectedItemPosition()!=pos){
					int first = lv.getFirstVisiblePosition();
					int last = lv.getLastVisiblePosition();
					log("ILIST0 focusItem current visible range: "+first+" - "+last);
					// Row first itself does not satisfy pos > first and takes the setSelection
					// path.
					if((pos>first && pos <= last)){
		                //use this for get the item which is positioned visibly and called it 
		                log("ILIST0 focusItem item is visible !");
		                ViewGroup lvChild = (ViewGroup) lv.getChildAt(pos - lv.getFirstVisiblePosition());

		                if (lvChild != null) {
		                	ViewGroup lvChild2 = (ViewGroup) lv.getChildAt(0);
		                	
		                	log("ILIST0 focusItem, item is  visible at "+lvChild.getTop()+" : start Top: "+lvChild2.getTop());
		                    // The offset is measured from the first child's top: a row at top 120
		                    // with the first child at -20 is placed 140 px down.
		                    lv.setSelectionFromTop(pos, lvChild.getTop()-lvChild2.getTop());
		                } else
		                {
		                	log("ILIST0 focusItem , item is  visiblie at unkonwn ");
		                    lv.setSelectionFromTop(pos, 100);
		                }
					}
					else{
						log("ILIST0 focusItem item is not visible !");
						lv.setSelection(pos);
					}
				}
				// Focus is reported with the requested position even when the selection was
				// already there.
				MessageManager.sendMessage(view, objectId, "Focus", pos);
			}
		});		
	}

	public void setTopPadding(final int top){
		view.activity.runOnUiThread( new Runnable(){
			public void run(){				
				ListView lv = (ListView)iview;				  
				// Sets only the top padding from the argument, with 1 px on the sides and none at
				// the bottom.
				lv.setPadding(1, top, 1, 0);
			}
		});		
		
	}
	TextView headerView = null;
	public void setHeaderText(final String strText){
		view.activity.runOnUiThread( new Runnable(){
			public void run(){
				// A non-empty text creates the header once as an unselectable row; header rows
				// shift ListView positions, which is why the reports subtract getHeaderViewsCount.
				if(strText!=null && strText.length()>0){
					if(headerView == null){
						headerView = new TextView(view.activity);
					  	headerView.setPadding(20, 20, 0, 20);						  
						((ListView)iview).addHeaderView(headerView, null, false);
					}
					headerView.setText(strText);
				}
				else if(strText== null || strText.length()==0){
					if(headerView != null){
						headerView.setText("");
						headerView.setVisibility(View.GONE);
						((ListView)iview).removeHeaderView(headerView);
						headerView = null;
					}
				}
			}
		});		
	}
	TextView footerView = null;
	public void setFooterText(final String strText){
		// Once the footer exists, only its text is set, on the UI thread. The footer is never removed.
		if(footerView!=null)
		{
			view.activity.runOnUiThread( new Runnable(){
				public void run(){
					footerView.setText(strText);
				}
			});
			return;
		}
		view.activity.runOnUiThread( new Runnable(){
			public void run(){
				// The check is repeated on the UI thread because the outer one runs on the
				// caller's thread before any queued creation; it keeps a single footer.
				if(footerView == null){
					footerView = new TextView(view.activity);
					footerView.setPadding(10, 0, 0, 0);	
					((ListView)iview).addFooterView(footerView, null, false);
					footerView.setText(strText);
				}			
			}
		});		
	}
	
	/**
	 * Hook called with the raw ListView position on every selection change; empty here, subclasses
	 * override it to restyle the selected row.
	 */
	public void onListItemSelected(View view, int pos){
		
	}
	/**
	 * Hook called when the list loses its selection; empty here.
	 */
	public void onListNothingSelected(){
		
	}
}
