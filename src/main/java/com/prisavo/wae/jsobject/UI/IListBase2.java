/*
 * Wraps an Android ListView as a scriptable list whose rows are maps and whose selection, click,
 * focus and key activity is reported through MessageManager under this object's id. _create must
 * run first: it builds the handler and, on the UI thread, the ListView with its key, focus and
 * item listeners, then stores it in iview and binds the adapter. Rows are staged in items by
 * addData, addDataByJson and clear, and appear only when update copies them into nitems, the list
 * the adapter reads; updateAt edits nitems in place. Selected and Click events are posted to the
 * handler after delayMillis, so moves closer together than that collapse into one message carrying
 * the latest position.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IListBase2 extends IView {
	/**
	 * Handler message codes; distinct values let removeMessages cancel a pending select without
	 * touching a pending click.
	 */
	public static int SelectEvent = 100;
	public static int ClickEvent = 101;
	/**
	 * Delay in milliseconds before a queued select or click reaches script; a newer event of the
	 * same kind within this window replaces the older one.
	 */
	public int delayMillis = 150;
	Handler handler = null;
	SimpleAdapter2 listAdapter = null;
	int actived_pos = -1;
	/**
	 * Last position passed to sendSelectMessage, compared there to drop repeats; -1 means none,
	 * and losing focus resets it so the next selection is always reported.
	 */
	int selectd_pos = -1;
	/**
	 * Mirrors the ListView's focus state; onItemSelected reads it to decide whether the selected
	 * row stays checked.
	 */
	boolean has_focused = false;
	boolean filterMoreSelectedEvent = true;
	boolean disableAutoChecked = false;
	/**
	 * Staging rows filled by addData and addDataByJson; the adapter never reads this list
	 * directly.
	 */
	ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Rows the adapter is bound to through getData; replaced by a copy of items on each update.
	 */
	ArrayList<Map<String, Object>> nitems = new ArrayList<Map<String, Object>>();
	TextView headerView = null;
	TextView footerView = null;
	@Override
	protected void init() {
		super.init();
	}
	public void setDelayMillis(int d) {
		delayMillis =d;
	}
	/**
	 * Builds the list at most once. The ListView is created inside runOnUiThread, so when this is
	 * called off the UI thread, iview and the adapter may not be set yet when it returns.
	 */
	public void _create() {
		if (iview != null) {
			return;
		}
		if (handler == null) {
			// Created on the calling thread, so that thread needs a Looper; it turns delayed
			// select and click positions into Selected and Click script messages.
			handler = new Handler() { 
				public void handleMessage(Message msg) { 
					log("ILIST0 handleMessage : " + msg.what);
					if (msg.what == SelectEvent) {
						// The position comes from arg1; this local shadows the field and leaves it
						// unchanged.
						int selectd_pos = msg.arg1;
						MessageManager.sendMessage(view, objectId,"Selected", selectd_pos);
					} else if (msg.what == ClickEvent) {
						int click_pos = msg.arg1;
						MessageManager.sendMessage(view, objectId, "Click",click_pos);
					} 
					super.handleMessage(msg);
				} 
			};
		}
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ListView ilist = new ListView(view.activity){
					int longPressKeyCode = -1;

					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
					    if (longPressKeyCode == keyCode) {

					    	MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, this.getSelectedItemPosition());
					        longPressKeyCode = -1;
							return true;
					    }
					    longPressKeyCode = -1;

					    return super.onKeyUp(keyCode, event);
					}

					// Reports the long press with the key code and the raw ListView position,
					// which, unlike Click, is not reduced by the header count.
					@Override
					public boolean onKeyLongPress(int keyCode, KeyEvent event) {
							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, this.getSelectedItemPosition());
						return true;
					}

					// Tracking is what lets the framework call onKeyLongPress when these keys are
					// held.
					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					        event.startTracking();
						}
						return super.onKeyDown(keyCode, event);
					}
					
					// A hidden list returns false without reporting anything, so the key can go
					// elsewhere. Back, Escape, Left and Right presses the list left unhandled are
					// sent to script as Keydown and marked handled.
					public boolean dispatchKeyEvent(KeyEvent event){
						if (getVisibility() != View.VISIBLE)
							return false;
						boolean handled = super.dispatchKeyEvent(event);
						int keyCode=event.getKeyCode();
						if (!handled && event.getAction() == KeyEvent.ACTION_DOWN && (keyCode==KeyEvent.KEYCODE_BACK ||
								keyCode==KeyEvent.KEYCODE_ESCAPE ||
								keyCode==KeyEvent.KEYCODE_DPAD_LEFT ||
								keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)){
					         MessageManager.sendMessage(view, objectId,  "Keydown",keyCode);
					         handled = true;
							return handled;
						} else {
							return handled;
						}
					}
					
					// On losing focus the selected row is unchecked and selectd_pos is reset to
					// -1, so when focus returns the same row fires Selected again even with
					// filtering on.
					@Override
					protected void onFocusChanged(boolean gainFocus,int direction,Rect previouslyFocusedRect){
						super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
						has_focused = gainFocus;
						log("ILIST0 onFocusChanged gainFocus: " + gainFocus);
						if (!gainFocus) {
							int pos = this.getSelectedItemPosition();
							log("ILIST0 onFocusChanged gainFocus: " + gainFocus + " pos : " + pos);
							this.setItemChecked(pos, false);
							this.setSelected(false);
							selectd_pos = -1;
						} else {
							this.setItemChecked(getSelectedItemPosition(), true);
							this.setSelected(true);
						}
					};
				};
				ilist.setFocusable(false);
				ilist.setVerticalScrollBarEnabled(false);
				ilist.setFadingEdgeLength(0);
				// Single choice mode lets setItemChecked mark the one highlighted row.
				ilist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				ilist.setDividerHeight(0);
				ilist.setSelector(view.activity.getResources().getDrawable(R.drawable.itemselector));
				ilist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions sent to script exclude header views; with one header, list
						// position 1 is sent as 0.
						sendSelectMessage(position - ilist.getHeaderViewsCount());
						log("IList onItemSelected  "+position + " has_focused: " + has_focused);
						onListItemSelected(view, position);
						// Rows are checked only while the list has focus, so a selection made
						// while unfocused leaves no checked highlight.
						if (!has_focused) {
							ilist.setItemChecked(position, false);
							ilist.setSelected(false);
						} else {
							ilist.setItemChecked(position, true);
							ilist.setSelected(true);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						onListNothingSelected();
						int pos = ilist.getSelectedItemPosition();
						ilist.setItemChecked(pos, false);
					}
				});
				ilist.setOnKeyListener(new View.OnKeyListener(){
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						//如果list darwing层被隐藏掉了
						if (ilayer!=null && ilayer.getVisibility()!=View.VISIBLE){
							ilayer.setVisibility(View.VISIBLE);
						}
						int pos = ilist.getSelectedItemPosition();
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
							// At the top row, Up is consumed and reported only on ACTION_DOWN, so
							// the release sends no second Keydown; elsewhere returning false lets
							// the list move.
							if (pos == 0) {
								Log.d("ILIST", "item keydown at top  ");
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager.sendMessage(view, objectId,"Keydown",keyCode, pos);
								}
								return true;
							}
							return false;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							// At or past the last row, Down is consumed and reported in the same
							// way; getCount here includes header and footer views.
							if (ilist.getSelectedItemPosition() >= (ilist.getCount()-1)) {
								Log.d("ILIST", "item keydown at bottom ");
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager.sendMessage(view, objectId,"Keydown",keyCode, pos);
								}
								return true;
							}
							return false;

						// Volume and page keys are left unhandled for the system.
						case KeyEvent.KEYCODE_VOLUME_MUTE:
						case KeyEvent.KEYCODE_PAGE_UP:
						case KeyEvent.KEYCODE_PAGE_DOWN:
						case KeyEvent.KEYCODE_VOLUME_UP:
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							return false;

						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							// Consumed here, so onKeyDown never tracks them: a held key's long
							// press is handed to onKeyLongPress directly.
							if (event.isLongPress()) {
								return v.onKeyLongPress(keyCode, event);
							}
							// On press, script gets both a Keydown and a Click with the
							// header-adjusted position; this click is sent at once, not through
							// the handler delay.
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								Log.d("ILIST", "file:: item keydown to fire click:  " + keyCode);
								MessageManager.sendMessage(view, objectId,"Keydown",keyCode, ilist.getSelectedItemPosition() - ilist.getHeaderViewsCount());
								MessageManager.sendMessage(view, objectId,"Click", ilist.getSelectedItemPosition() - ilist.getHeaderViewsCount());
							}
							return true;

						// Every other key is consumed, and script sees only the press, with the
						// raw list position.
						default:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								MessageManager.sendMessage(view, objectId,"Keydown",keyCode, pos);
							}
							return true;
						}
					}});
				
				ilist.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
					{
						log("onItemClick : " + position + " view is "+view);
						// A touch click goes through sendClickMessage, which also queues a select
						// for the same position.
						sendClickMessage(position - ilist.getHeaderViewsCount());
					}});

				// iview must be set before initAdapter, which casts and binds it.
				iview=ilist;
				initAdapter();
			}});
	}
	public void setSelectedMode(boolean filter) {
		filterMoreSelectedEvent = filter;
	}
	/**
	 * With filtering on, selecting row 3 twice sends one Selected; with it off, each call
	 * reschedules. Any pending select is cancelled first, so only the latest position reaches
	 * script after delayMillis.
	 */
	void sendSelectMessage(int selectd_pos) {
		log("ILIST0 : item selected : " + selectd_pos + " filterMoreSelectedEvent " + filterMoreSelectedEvent);
		if (filterMoreSelectedEvent && this.selectd_pos == selectd_pos) {
			log("ILIST0 filter selectevent for " + selectd_pos);
			return;
		}
		this.selectd_pos = selectd_pos;
		handler.removeMessages(SelectEvent);
		Message message = new Message();
		message.what = SelectEvent;
		message.arg1 = selectd_pos;
		handler.sendMessageDelayed(message, delayMillis);
	}
	/**
	 * A click queues the position as a selection and then queues Click. Both use the same delay,
	 * so Selected arrives first, unless it is dropped as a repeat.
	 */
	void sendClickMessage(int click_pos) {
		log("ILIST0 : item clicked : " + click_pos);
		sendSelectMessage(click_pos);
		handler.removeMessages(ClickEvent);
		Message message = new Message();
		message.what = ClickEvent;
		message.arg1 = click_pos;
		handler.sendMessageDelayed(message, delayMillis);
	} 
	
	/**
	 * Hooks for subclasses, called from the item listeners with the raw list position; both are
	 * empty here.
	 */
	public void onListItemSelected(View itemView, int position) {}

	public void onListNothingSelected() {}
	public void setChecked(int position) {
		
	}
	public void setDividerHeight(int h) {
		((ListView)iview).setDividerHeight(h);
	}
	/**
	 * Focusing makes the list the activity's topView and sends Focus; blurring hands focus and
	 * topView back to view, sends Blur and unchecks the selected row.
	 */
	@JavascriptInterface
	@Override
	public void focus(final boolean doFocus){
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (iview == null)	{
					Log.w("wae", "The View isn't exist,you can't show it!");
				} else {
					if (doFocus){
						last_focused = iview;
						iview.setFocusable(true);
						iview.setFocusableInTouchMode(true);
						iview.requestFocus();
						iview.requestFocusFromTouch();
						view.activity.topView = iview;
						MessageManager.sendMessage(view, objectId, "Focus");
					} else {
						if (last_focused == iview) last_focused = null;
						iview.clearFocus();
						view.requestFocus();
						view.activity.topView = view;
						MessageManager.sendMessage(view, objectId, "Blur");
						ListView ilist=(ListView)iview;
						int pos = ilist.getSelectedItemPosition();
						ilist.setItemChecked(pos,false);
						ilist.setSelected(false);
					}
				}
			}});
	}

	/**
	 * The adapter's data source; initAdapter reads it at bind time, so it gets the committed rows,
	 * not the staged ones.
	 */
	List<Map<String, Object>> getData() {
		return nitems;
	}
	/**
	 * Returns -1 until an adapter is bound; otherwise the raw ListView position, headers included.
	 */
	public int getSelectedItemPosition() {
		if (listAdapter == null)
			return -1;
		ListView ilist=(ListView)iview;
		return ilist.getSelectedItemPosition();
	}
	/**
	 * Replaces only the staging list; the rows shown stay until update.
	 */
	public void clear() {
		items = new ArrayList<Map<String, Object>>();
	}
	public void addData(String title, String logo, String bg) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("logo", logo);
		map.put("bg", bg);
		items.add(map);
	}
	
	/**
	 * Parses on the calling thread, so bad JSON is only logged; items is filled later on the UI
	 * thread. Each element is an array of title, logo, bg, flag and ts, with missing entries
	 * taking optString's default. Null elements and elements that are not arrays are skipped.
	 */
	public void addDataByJson(final String data){
		try {
			final JSONArray jarr = new JSONArray(data);
				view.activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Drops earlier staged rows, unlike addData, which appends.
						items.clear();
						for (int i = 0; i < jarr.length(); i++) {
							if (jarr.isNull(i))
								continue;
							try {
								JSONArray row = jarr.getJSONArray(i);
								if (row == null)
									continue;
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("title", row.optString(0));
								map.put("logo", row.optString(1));
								map.put("bg", row.optString(2));
								map.put("flag", row.optString(3));
								map.put("ts", row.optString(4));
								items.add(map);
							} catch (JSONException e) {
							}
						}
					}
				});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * A fresh nitems and adapter are built on the UI thread, so script can stage new rows in items
	 * without changing the display until the next update.
	 */
	public void update() {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				nitems = new ArrayList<Map<String, Object>>();
				nitems.addAll(items);
				initAdapter();
				listAdapter.notifyDataSetChanged();
			}});
		actived_pos = -1;
	}
	
	/**
	 * Only keys already in the row are replaced, so extra JSON keys are ignored: a row with title,
	 * logo and bg given {"title":"A","x":1} changes just title. If the row is on screen, its
	 * child, found at position minus first visible position, is rebound through getView.
	 */
	public void updateAt(int position, String data) {
		log("list update at " + position  + " data: " + data);
		Map<String, Object> map = nitems.get(position);
		try {
			JSONObject jObj = new JSONObject(data);
			Iterator<String> keys = map.keySet().iterator();
	        while(keys.hasNext()) {
	        	String key = keys.next();
	        	if (!jObj.has(key)) continue;
				String value = jObj.getString(key);
				map.put(key, value);  //替换掉所有相同key的值
				log("update key " + key + " : " + value);
	        }

	        nitems.set(position, map);
	        View view = ((ListView)iview).getChildAt(position - ((ListView)iview).getFirstVisiblePosition());
			listAdapter.getView(position, view, (ListView)iview);

	        log("notify to update .... " +position);
	    } catch (JSONException e) {
	      e.printStackTrace();
	      log("meet exception: " +e.getLocalizedMessage());
	    }
	}
	
	/**
	 * Binds title and logo from each row map to the item layout; header and footer views sit
	 * outside this adapter.
	 */
	protected void initAdapter() {
		listAdapter = new SimpleAdapter2(
				view.activity,
				getData(),
				R.layout.ilist0item,
				new String[] {"title","logo"},
				new int[] {R.id.itemtitle, R.id.itemlogobg}
		);
		((ListView)iview).setAdapter(listAdapter);
	}

	/**
	 * Returns -1 before an adapter is bound, otherwise the number of rows in the adapter.
	 */
	public int getItemCount() {
		if (listAdapter == null)
			return -1;
		return listAdapter.getCount();
	}
	
	/**
	 * Scrolls to pos and keeps its current top offset when its row is on screen; otherwise it
	 * places the row 100 pixels from the top.
	 */
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (iview == null)	{
					Log.w("wae", "The View isn't exist,you can't show it!");
				} else {
					ListView ilist=(ListView)iview;
					ViewGroup lview = (ViewGroup)ilist.getChildAt(pos - ilist.getFirstVisiblePosition()); 
					if (lview != null) {
						ilist.setSelectionFromTop(pos, lview.getTop());
					} else {
						ilist.setSelectionFromTop(pos, 100);
					}
				}
			}});
	}

	/**
	 * Takes focus as focus(true) does but reports Focus with pos. If pos isn't selected and lies
	 * after the first visible row, up to the last, it is placed at its offset from the first
	 * child's top: a first child at -20 and a target at 80 give 100. The first visible row itself
	 * goes through setSelection.
	 */
	public void focusItem(final int pos) {
		log("ILIST0 focusItem : " + pos);
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (iview == null)	{
					Log.w("wae", "The View isn't exist,you can't show it!");
				} else {
					if (iview.getVisibility() != View.VISIBLE) {
						log("ivew is not visible! " + iview.getVisibility());
						return;
					}
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					iview.requestFocusFromTouch();
					view.activity.topView = iview;
					ListView ilist=(ListView)iview;
					if (ilist.getSelectedItemPosition() != pos) {
						int start = ilist.getFirstVisiblePosition();
						int last = ilist.getLastVisiblePosition();
						log("ILIST0 focusItem current visible range: "+ start + " - " + last);
						if (pos > start && pos <= last) {
							log("ILIST0 focusItem item is visible !");
							ViewGroup lview = (ViewGroup)ilist.getChildAt(pos - ilist.getFirstVisiblePosition()); 
							if (lview != null) {
								ViewGroup sview = (ViewGroup)ilist.getChildAt(0); 
								log("ILIST0 focusItem, item is  visible at "+ lview.getTop() + " : start Top: " + sview.getTop());
								ilist.setSelectionFromTop(pos, lview.getTop()-sview.getTop());
							} else {
								log("ILIST0 focusItem , item is  visiblie at unkonwn ");
								ilist.setSelectionFromTop(pos, 100);
							}
						} else {
							log("ILIST0 focusItem item is not visible !");
							ilist.setSelection(pos);
						}
					}
					MessageManager.sendMessage(view, objectId, "Focus", pos);
				}
			}});
	}
	
	public void setTopPadding(final int y) {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ListView ilist=(ListView)iview;
				// Top padding becomes y, each side 1 and the bottom 0.
				ilist.setPadding(1, y, 1, 0);
			}});
	}

	/**
	 * A non-empty title creates the header once, then only changes its text. A null or empty title
	 * removes it, which shifts reported positions, since they subtract the header count.
	 */
	public void setHeaderText(final String title) {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (title != null && title.length() > 0) {
					if (headerView == null) {
						headerView = new TextView(view.activity);
						headerView.setPadding(20, 20, 0, 20);
						ListView ilist=(ListView)iview;
						// The header is not selectable, but it takes list position 0; the
						// reported positions subtract it.
						ilist.addHeaderView(headerView, null, false);
					}
					headerView.setText(title);
				} else if (title == null || title.length() == 0){
					if (headerView != null) {
						headerView.setText("");
						headerView.setVisibility(View.GONE);
						ListView ilist=(ListView)iview;
						ilist.removeHeaderView(headerView);
						headerView = null;
					}
				}
			}});
	}
	public void setFooterText(final String title) {
		// Once the footer exists, only its text is set, on the UI thread.
		if(footerView != null){
			view.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					footerView.setText(title);
				}});
			return;
		}
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Rechecked on the UI thread, so two calls queued before either runs add only one
				// footer, which keeps the first call's title.
				if (footerView == null) {
					footerView = new TextView(view.activity);
					footerView.setPadding(10, 0, 0, 0);
					ListView ilist=(ListView)iview;
					ilist.addFooterView(footerView, null, false);
					footerView.setText(title);
				}
			}});
	}
}
