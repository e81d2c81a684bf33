/*
 * Presents a list of row maps in an Android GridView and reports what the user does to the script
 * side through MessageManager.sendMessage with objectId, using the messages "Keydown", "Click",
 * "Selected", "Blur", "Focus" and "KeyLongPress". Rows go into items on the UI thread through
 * addData or addDataByJson, and they are shown once update calls notifyDataSetChanged on the
 * adapter. _create builds the grid once on the UI thread, wires its listeners and hands items to
 * the adapter that getAdapter returns. Selection reports wait delayMillis in a Handler, and each
 * new one replaces the pending one, so a quick run of key moves reports only the last position.
 * Subclasses change columns and spacing in init, the row layout in getAdapter and the selector in
 * _after_Create.
 */
package com.prisavo.wae.jsobject.UI;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridBase2 extends IView{
	/**
	 * Handler message code for a delayed selection report; the message's arg1 carries the item
	 * position.
	 */
	public static int SelectEvent = 100;
	/**
	 * Column count used when _create builds the grid; subclasses set it in init before calling
	 * super.init.
	 */
	int numColumn = 5;
	/**
	 * Wait before "Selected" is sent after a selection change or a focus gain; zero or less makes
	 * onItemSelected report at once.
	 */
	public int delayMillis = 500;
	public boolean isFocused = false;
	/**
	 * Created in _create on the thread that calls it, since Handler() binds to that thread's
	 * Looper; it delivers the SelectEvent messages.
	 */
	Handler handler = null;
	SimpleAdapter2 gridAdapter = null;
	/**
	 * Row maps keyed by the names in getAdapter; getData hands this same list to the adapter, and
	 * it is changed only on the UI thread.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	@Override
	protected void init() {
		super.init();
	}

	/**
	 * Up and down presses counted since the last selection change, click or focus gain;
	 * on_grid_keydown lets only the first go to the GridView and consumes the rest until
	 * onItemSelected resets it to 0, so the selection moves one row per selection event.
	 */
	int updown_keycount = 0;
	int spacingH = 25;
	int spacingV = 25;

	// true while the grid is measuring, so the adapter can skip heavy getView work
	boolean gridOnMeasure = false;

	/**
	 * While true, onScrollStateChanged returns at once, so scrolling never moves the selection
	 * unless this is set to false.
	 */
	boolean skip_scroll_selectchange = true;
	/**
	 * The GridView built in _create; iview refers to the same object once creation finishes.
	 */
	GridView igrid = null;

	public void setDelayMillis(int delayMillis){
		this.delayMillis = delayMillis;
	}

	List<Map<String, Object>> getData() {
		return items;
	}

	public void clear() {
		// On the UI thread, after the rows that addData queued before it.
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();
			}
		});
	}

	/**
	 * Builds the row on the calling thread and appends it on the UI thread; pt is stored under the
	 * key "ts". The new row shows only after update.
	 */
	public void addData(final String title, final String image,final String lock,final String fav, final String pt) {
		
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("image", image);
		map.put("lock", lock);
		map.put("fav", fav);
		map.put("ts", pt);
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.add(map);
			}
		});

	}

	/**
	 * Replaces items with rows from a JSON array of arrays. Inner indices 0 to 4 are title, image,
	 * lock, fav and ts, and missing entries become "". For example [["A","a.png"]] gives title
	 * "A", image "a.png", and "" for the rest. Null or non-array entries are skipped. A string
	 * that fails to parse leaves items untouched, because clear comes after the parse. The rows are
	 * parsed on the calling thread and replace items on the UI thread.
	 */
	public void addDataByJson(String jsonString) {
		JSONArray jarr;
		try {
			jarr = new JSONArray(jsonString);
			Map<String, Object> map = null;
			final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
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
					rows.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					items.clear();
					items.addAll(rows);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the grid on the UI thread. When hasFocus() is true it makes the grid focusable,
	 * requests focus, makes it the activity's topView and sends "Focus"; otherwise it makes the
	 * grid unfocusable.
	 */
	public void update() {
		Log.d("ILIST", "grid update , data size: " + items.size());

		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				boolean isFocus = hasFocus();
				// A hidden grid returns before notifyDataSetChanged, so data changed while hidden
				// is shown only by a later update made while visible.
				if (iview.getVisibility() != View.VISIBLE) {
					return;
				}

				Log.d("ILIST", "grid update , hasfocus: " + isFocus);
				gridAdapter.notifyDataSetChanged();

				if(isFocus){
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus(); //need request foucs
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
				}else{
					iview.setFocusable(false);
				}
				igrid.invalidate();
				Log.d("ILIST", "grid update , gridAdapter.notifyDataSetChanged " + gridAdapter);
			}
		});

	}

	/**
	 * Has no effect before _create has created gridAdapter.
	 */
	public void setPerferWidth(int perferColumnWidth) {
		if (gridAdapter != null) {
			gridAdapter.setPerferWidth(perferColumnWidth);
		}
	}

	/**
	 * Returns true to consume a key so the GridView does not handle it, and false to let the
	 * GridView move the selection. Keys at an edge are reported as "Keydown" with the key code and
	 * selected position. With 5 columns and 12 items, LEFT at 5 (5 % 5 == 0), RIGHT at 11 (the
	 * last item), UP at 3 (below 5) and DOWN at 10 (row 3 of 3) are all reported.
	 */
	private boolean on_grid_keydown(GridView grid, int keyCode) {
		Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			int leftColumns = grid.getNumColumns();
			// With a column count of 0 the modulo below is skipped and LEFT goes to the GridView.
			if (leftColumns == 0) {
				return false;
			}
			if (grid.getSelectedItemPosition() % leftColumns == 0) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			}
			break;
			
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			
			int rightPosition = grid.getSelectedItemPosition();

			if (rightPosition == grid.getCount() - 1) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			}

			int rightColumns = grid.getNumColumns();

			// At the end of a row that is not the last item, the key is consumed with no message,
			// e.g. position 9 with 5 columns, so the selection stays in that row.
			if (rightPosition % rightColumns == rightColumns - 1) {
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_UP:

			int upPosition = grid.getSelectedItemPosition();
			int upColumns = grid.getNumColumns();
			Log.d("IGRID", "onkey KEYCODE_DPAD_UP : " + upPosition + " : " + upColumns);
			if (upPosition < upColumns) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			} else {
				// The first move since the count was reset goes to the GridView; later ones are
				// dropped until onItemSelected sets the count back to 0.
				if (updown_keycount++ > 0) {
					return true;
				}
			}

			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
			int downPosition = grid.getSelectedItemPosition();

			int downColumns = grid.getNumColumns();

			// Rows are counted from 1: 12 items in 5 columns give 11 / 5 + 1 = 3 rows, and
			// position 10 is in row 10 / 5 + 1 = 3, the last.
			int rowCount = (grid.getCount() - 1) / downColumns + 1;
			int currentRow = downPosition / downColumns + 1;
			if (currentRow == rowCount) {
				
				MessageManager.sendMessage(view, objectId,   "Keydown", keyCode,grid.getSelectedItemPosition());
				return true;
			} else {
				if (updown_keycount++ > 0) {
					return true;
				}
			}
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Sends both the key and a "Click" for the selected position, then consumes the key.
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
			MessageManager.sendMessage(view, objectId, "Click", grid.getSelectedItemPosition());
			return true;

		// Back and Escape are only reported and consumed, so the GridView does not handle them.
		case KeyEvent.KEYCODE_BACK:
			MessageManager.sendMessage(view, objectId,  "Keydown", keyCode,grid.getSelectedItemPosition());
			return true;

		case KeyEvent.KEYCODE_ESCAPE:
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
			return true;

		default:
			break;
		}

		Log.d("IGRID", "setOnKeyListener onkey down return false : " + keyCode);

		return false;
	}

	/**
	 * Builds the grid only once, since a call made after iview is set returns at once. The grid is
	 * built, configured and given its adapter on the UI thread, and iview is set last, after
	 * _after_Create.
	 */
	@Override
	public void _create() {
		if (iview != null) {
			return;
		}

		if (handler == null) {
			// On SelectEvent, reports "Selected" with the position from arg1 and marks that item
			// checked.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == SelectEvent) {
						
						int position = msg.arg1;
						MessageManager.sendMessage(view, objectId,  "Selected", position);
						log("ILIST/IGRID : select item with checked ? ");
						
						if(igrid != null){
							igrid.setItemChecked(position, true);
						}
					}

					super.handleMessage(msg);
				}
			};
		}

		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				igrid = new GridView(view.activity) {
					int longPressKeyCode = -1;
					
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						
						if(longPressKeyCode == keyCode){
							MessageManager.sendMessage(view, objectId,  "KeyLongPress", keyCode,getSelectedItemPosition());
							longPressKeyCode = -1;
							return true;
						}
						
						longPressKeyCode = -1;
						return super.onKeyUp(keyCode, event);
					}
					
					// Called for keys whose down event started tracking, such as center and Enter
					// below; reports "KeyLongPress" with the selected position and consumes the
					// event.
					public boolean onKeyLongPress(int keyCode, KeyEvent event) {
						
						Log.d("GridView", "get keydown long press " + keyCode);
						MessageManager.sendMessage(view, objectId,  "KeyLongPress", keyCode,getSelectedItemPosition());
						
						return true;
					}
					
					public boolean onKeyDown(int keyCode, KeyEvent event) {
			            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
			                    || keyCode == KeyEvent.KEYCODE_ENTER) {
			            	Log.d("GridView", "get keydown " + keyCode);
			                // startTracking is what lets the framework deliver onKeyLongPress for
			                // these keys.
			                event.startTracking();
			            }
			            return super.onKeyDown(keyCode, event);
			        }
					
					// gridOnMeasure is true only while super.onMeasure runs, so adapter getView
					// calls made during measuring see isOnMeasure() return true.
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						gridOnMeasure = true;
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						gridOnMeasure = false;
					};
				};

				igrid.setNumColumns(numColumn);
				
				igrid.setBottom(200);
				igrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				igrid.setHorizontalSpacing(spacingH);

				igrid.setVerticalSpacing(spacingV);
				// Single choice mode lets setItemChecked mark one item at a time, as the handler
				// and onItemSelected do.
				igrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
				igrid.setVerticalScrollBarEnabled(false);
				// Losing focus drops any pending SelectEvent, sends "Blur" and clears the selected
				// and checked state. Gaining focus replaces any pending SelectEvent with one for
				// the current position and resets the key count.
				igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						isFocused = hasFocus;
						if (!isFocused) {
							handler.removeMessages(SelectEvent);
							MessageManager.sendMessage(view, objectId,  "Blur");
							if (igrid != null) {
								igrid.setSelected(false);
								int checkedItemPosition = igrid.getCheckedItemPosition();
								igrid.setItemChecked(checkedItemPosition, false);
							}
						} else {
							// give a delay to select, if is key move.
							handler.removeMessages(SelectEvent);
							Message msg = new Message();
							msg.what = SelectEvent;
							msg.arg1 = igrid.getSelectedItemPosition();
							handler.sendMessageDelayed(msg, delayMillis);
							updown_keycount = 0;
						}
					}
				});

				igrid.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						// Only key-down events reach on_grid_keydown; the rest are left to the
						// GridView.
						if(event.getAction() != KeyEvent.ACTION_DOWN){
							return false;
						}
						
						return on_grid_keydown(igrid, keyCode);
					}
				});

				// Resets the up/down count, ignores selections that arrive while unfocused, then
				// reports the position either at once or after delayMillis.
				igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						updown_keycount = 0;
						Log.d("IGRID", "IGRID item selected : " + position + " : " + id + " foucsed: " + isFocused);
						if (!isFocused) { // skip no foucs item late event
							return;
						}

						Log.d("IGRID", "IGRID item delay milles: " + delayMillis);
						// With a delay of zero or less the item is reported, checked and marked
						// selected here, without the handler.
						if (delayMillis <= 0) {

							MessageManager.sendMessage(IGridBase2.this.view, objectId,  "Selected", position);
							igrid.setItemChecked(position, true);
							igrid.setSelected(true);
							Log.d("IGRID", "IGRID item positions: " + position + " " + view);
						} else {
							// give a deley to select
							handler.removeMessages(SelectEvent);
							Message msg = new Message();
							msg.what = SelectEvent;
							msg.arg1 = position;
							handler.sendMessageDelayed(msg, delayMillis);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				// A click resets the up/down count and reports "Click" for the position.
				igrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						updown_keycount = 0;
						MessageManager.sendMessage(view, objectId,  "Click", position);
					}

				});

				igrid.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					// Middle visible position from the last onScroll, e.g. first 10 with 10
					// visible gives 15; it stays -1 until onScroll runs.
					int cidx = -1;
					
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						cidx = firstVisibleItem + visibleItemCount/2;
						Log.d("GridSrooll", "onScroll ..." + cidx);
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						Log.d("GridSrooll", "onScrollStateChanged ... skip select ....");
						if(skip_scroll_selectchange){return;}
						
						
						Log.d("GridSrooll", "onScrollStateChanged ...");
						switch (scrollState) {
						
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  // this is very important, we don't do it when scroll
							 	// When scrolling stops, selects the middle item, reports it as
							 	// "Selected" and takes focus back.
							 	if(cidx == -1){return;}
							 	
							 	igrid.setSelection(cidx);
								MessageManager.sendMessage(IGridBase2.this.view, objectId,  "Selected", cidx);
								Log.d("GridSrooll", "onScrollStateChanged ..." + cidx);
								igrid.requestFocus();
							break;

						default:
							break;
						}

					}

				});

				// iview is still null while _after_Create runs, so subclasses use igrid there.
				gridAdapter = getAdapter();
				igrid.setAdapter(gridAdapter);
				_after_Create();

				iview = igrid;
			}
		});

	}
	/**
	 * Stores the spacing in both fields and applies it to the built grid, so _create must have
	 * finished first.
	 */
	public void setSpacing(int s){
		GridView grid = (GridView)iview;
		spacingV = s;
		spacingH = s;
		grid.setHorizontalSpacing(spacingH);
		grid.setVerticalSpacing(spacingV);
	}
	public void setVSpacing(int s){
		spacingV = s;
		GridView grid = (GridView)iview;
		grid.setVerticalSpacing(spacingV);
	}
	public void setHSpacing(int s){
		spacingH = s;
		GridView grid = (GridView)iview;
		grid.setHorizontalSpacing(spacingH);
	}

	/**
	 * Stores the count for a later _create and applies it at once if the grid exists.
	 */
	public void setNumColumn(int num) {
		this.numColumn = num;
		GridView grid = (GridView)iview;
		if (grid != null) {
			grid.setNumColumns(num);
		}
	}

	/**
	 * Binds each key to the view id at the same index in the item layout, and isOnMeasure passes
	 * gridOnMeasure to the adapter. _create calls this once.
	 */
	public SimpleAdapter2 getAdapter() {
		return new SimpleAdapter2(view.activity, getData(), //
                R.layout.griditembase,//
                new String[] { "title", "image","lock","fav","ts" },//
                new int[] { R.id.item_title, R.id.item_image, R.id.item_lock, R.id.item_fav, R.id.item_ts }) {
				@Override
				public boolean isOnMeasure() {
					Log.d("IGRID", "gridOnMeasure for getView : " + gridOnMeasure);
					return gridOnMeasure;
				}
		};
	}

	/**
	 * Hook run on the UI thread after the adapter is attached; it does nothing here.
	 */
	protected void _after_Create() {
		
	}

	/**
	 * -1 means the grid has not been created yet, which differs from an empty grid's 0.
	 */
	public int getItemCount() {
		if (gridAdapter == null) {
			return -1;
		}

		return gridAdapter.getCount();
	}

	/**
	 * -1 before the adapter exists; otherwise the GridView's own selected position.
	 */
	public int getSelectedItemPosition() {
		if (gridAdapter == null) {
			return -1;
		}

		GridView grid = (GridView)iview;
		return grid.getSelectedItemPosition();
	}

	public void setVerticalScrollBarEnabled(boolean open) {
		iview.setVerticalScrollBarEnabled(open);
	}
	
	/**
	 * Selects pos on the UI thread and reports "Selected" at once, without the delay the listeners
	 * use; it only logs a warning when the grid does not exist.
	 */
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(iview == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}
				
				GridView grid = (GridView)iview;
				grid.setSelection(pos);
				
				MessageManager.sendMessage(IGridBase2.this.view, objectId,  "Selected", pos);
			}
		});
	}
}
