/*
 * Wraps an Android View, built by a subclass in _create, as an object that JavaScript can drive,
 * placing it on the activity's root FrameLayout. Most calls post their work to the UI thread
 * through runOnUiThread and report results through MessageManager.sendMessage. Positions given in
 * a 1920-wide layout are scaled to the real screen, either one call at a time by move or debounced
 * through the shared batchMoveList. Static state shared by every instance (layers, batchMoveList,
 * last_focused and the two flags) ties views together. Focus and key routing pass through the
 * activity's topView and HoldKeyView, which hide, hold and _remove put back when a view goes away.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class IView extends WaeAbstractJsObject {
	/**
	 * The wrapped view. It stays null until _create sets it and becomes null again after _remove,
	 * so most UI-thread runnables check it first.
	 */
	protected View iview=null;

	/*
	 * x,y,w,h after conversion from the 1080p layout
	 * to the real screen size
	 */
	protected int nx, ny, nw, nh;
	
	
	/**
	 * Shared by all instances and keyed by layer number. Each entry is a full-screen FrameLayout
	 * on the root view, created the first time setLayerNum asks for that number.
	 */
	public static HashMap<Integer,FrameLayout> layers = new HashMap<Integer, FrameLayout>();
	/**
	 * Set on the UI thread by setLayerNum. The showLayer and hideLayer calls return early while it
	 * is still null.
	 */
	FrameLayout ilayer=null;
	
	/**
	 * With force_1080p on, move scales coordinates by screen width / 1920. use_scale_mode then
	 * scales the view itself instead of its size, but only when that ratio is at most 1.
	 */
	public static boolean force_1080p=true,use_scale_mode=true;
	
	
	/**
	 * The latest rectangle asked for through batchMove, in 1920-wide units, or -1 if none has been
	 * asked for.
	 */
	public  int batchMoveX=-1,batchMoveY=-1,batchMoveW=-1,batchMoveH=-1;
	/**
	 * Static, so the first moveAllTask to run, whichever instance posted it, applies every queued
	 * entry. A view queued twice is moved twice, both times with its latest values.
	 */
	public static ArrayList<IView> batchMoveList = new ArrayList<IView>();
	// applies all queued batchMove requests at once, scaled from 1920 wide
	Runnable moveAllTask = new Runnable() {
		@Override
		public void run() {
			if (batchMoveList.size() == 0)
				return;
			
			
			Rect rect = new Rect();
			view.activity.getRootView().getWindowVisibleDisplayFrame(rect);
			// Uses the visible display frame, not the real metrics used by move. Example: a frame
			// 1300 wide with xpadding 10 gives 1280/1920 ≈ 0.667, so x 960 becomes 640 and w 300
			// becomes 200 after int truncation.
			float ratio=rect.width()-view.activity.xpadding*2;
			ratio=ratio*1.0f/1920;
			
			for(int i=0;i<batchMoveList.size();i++){
				IView v=batchMoveList.get(i);
				// A view removed since its batchMove has nothing to move.
				if (v.iview == null)
					continue;
				
				int nx=(int) (v.batchMoveX * ratio);
				int ny=(int) (v.batchMoveY * ratio);
				int nw=(int) (v.batchMoveW * ratio);
				int nh=(int) (v.batchMoveH * ratio);
						
				
				Log.d("IView", "move window batchMove : " + nx+":"+ny);
				
				// A view without layout params is skipped. It keeps its old position.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.iview.getLayoutParams();
				if (lp != null) {
					lp.leftMargin = nx;
					lp.topMargin = ny;
					lp.height=nh;
					lp.width=nw;
					v.iview.setLayoutParams(lp);
				}
				
			}
			
			
			// Cleared only after every entry is applied, so the next batchMove starts a fresh
			// batch.
			batchMoveList.clear();
		}
	};
	
	
	
	@Override
	protected void init() {
		// _create must set iview. If it leaves iview null, the runnable below returns and no
		// "Created" message is sent.
		_create();
		
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					return;
				}
				
				// A 100x100 placeholder size that stays until a move call sets the real bounds.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
				 
				// A view can have only one parent, and addView throws if the view is still
				// attached elsewhere, so it is detached first.
				ViewParent pv=iview.getParent();
				if(pv!=null  && pv instanceof ViewGroup){//has parent
					((ViewGroup)pv).removeView(iview);
				}
				
				view.activity.getRootView().addView(iview, lp);//add to root

				
				// Starts hidden. show makes it visible.
				iview.setVisibility(View.GONE);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					iview.setDefaultFocusHighlightEnabled(false);
					}
				
				MessageManager.sendMessage(view, objectId, "Created");
			}
			
		});
		
		
	}

	public abstract void _create() ;
	
	
	
	@Override
	public void destory() {
		// hide runs before _remove on the UI thread, so top view and key holder are restored while
		// iview still exists. A batchMove still pending for this view is dropped with it.
		batchMoveList.remove(this);
		// Cancels only this instance's pending task. Tasks posted by other instances still run for
		// their own entries.
		view.activity.uiHandler.removeCallbacks(moveAllTask);
		hide();
		hold(false);
		_remove();
		
		super.destory();
	}

	
	public void setLayerNum(final int num){
		
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				
				Log.d("layer",  "setLayerNum: "+num );
				
				
				// Reuses the layer for num if one exists. Otherwise it creates, attaches and
				// registers a new one.
				ilayer=layers.get(num);
				if(ilayer==null){
					ilayer=new FrameLayout(view.activity);
					view.activity.getRootView().addView(ilayer);//add to root
					
					// addView without params gives the layer default params made by the root,
					// which are cast and then set to fill the root.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ilayer.getLayoutParams();
					lp.leftMargin = 0;
					lp.topMargin = 0;
					lp.height=   FrameLayout.LayoutParams.MATCH_PARENT;
					lp.width=   FrameLayout.LayoutParams.MATCH_PARENT;
				
					
					ilayer.setLayoutParams(lp);
					ilayer.setVisibility(View.GONE);
					
					layers.put(num, ilayer);
				}
				
				ViewParent pv=iview.getParent();
				if(pv!=null  && pv instanceof ViewGroup){//has parent
					((ViewGroup)pv).removeView(iview);
				}
				
				Log.d("layer",  "setLayerNum, ilayer " +ilayer);
				
				// Keeps iview's current size and margins when it moves into the layer.
				ViewGroup.LayoutParams lp =iview.getLayoutParams();
				ilayer.addView(iview,lp);
			
				// A view re-parented into a layer stays hidden until show is called.
				iview.setVisibility(View.GONE);
				
				
				MessageManager.sendMessage(view, objectId, "AddToLayer",num);
			}
			
		});
		
	}
	
	public void showLayer(final boolean focus){
		if(ilayer == null){
			return ;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				Log.d("iview",  "layer:showLayer!!" );
				
				
				// Removing and re-adding makes the layer the root's last child, so it is drawn on
				// top. Its params are reset to fill the root.
				view.activity.getRootView().removeView(ilayer);
				
				view.activity.getRootView().addView(ilayer);//add to root
					
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ilayer.getLayoutParams();
				lp.leftMargin = 0;
				lp.topMargin = 0;
				lp.height=   FrameLayout.LayoutParams.MATCH_PARENT;
				lp.width=   FrameLayout.LayoutParams.MATCH_PARENT;
			
				
				ilayer.setLayoutParams(lp);
				
				
				ilayer.setVisibility(View.VISIBLE);
				
				ilayer.bringToFront();
				view.bringChildToFront(ilayer);
				
				
				
				// Focus goes back to last_focused only if it is a direct child of this layer.
				// Otherwise the layer itself asks for focus.
				if(focus && last_focused!=null){
					
					for(int i=0;i<ilayer.getChildCount();i++){
						View v=ilayer.getChildAt(i);
						if(v==last_focused){
							v.requestFocus();
							
							ilayer.invalidate();
							return;
						}
					}
					
					ilayer.requestFocus();
				}
				ilayer.invalidate();
				
			}
			
		});
		
	}
	
	/**
	 * Like showLayer, but it does not re-add the layer, reset its params or invalidate it. It only
	 * reveals the layer, raises it and restores focus.
	 */
	public void showLayer1(final boolean focus){
		if(ilayer == null){
			return ;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				Log.d("iview",  "layer:showLayer1!!" );
				
				ilayer.setVisibility(View.VISIBLE);
				
				ilayer.bringToFront();
				view.bringChildToFront(ilayer);
				
				
				
				if(!focus ){
					return ;
				}
				if(last_focused==null){
					return;
				}
				
				
				for(int i=0;i<ilayer.getChildCount();i++){
					View v=ilayer.getChildAt(i);
					if(v==last_focused){
						v.requestFocus();
						return;
					}
				}
				
				ilayer.requestFocus();
				
				
			}
			
		});
		
	}
	
	
	
	/**
	 * Performs the same visibility test as isLayerVisible. It does not check focus.
	 */
	public boolean hasFocusedOnLayer(){
		if(ilayer==null){
			return false;
		}
				
		return ilayer.getVisibility()==View.VISIBLE;
		
	}
	
	
	public boolean isLayerVisible(){
		if(ilayer == null){
			return false;
		}
		return ilayer.getVisibility() == View.VISIBLE ;
	}
	
	
	public void hideLayer(){
		if(ilayer == null){
			return ;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				Log.d("iview",  "layer:hideLayer" );
				
				ilayer.setVisibility(View.GONE);
				
				
				// topView is cleared only when it is a direct child of this layer. Focus then goes
				// back to the main view.
				if (view.activity.topView == null) {
					return;
				}
				
				Log.d("iview",  "layer:hideLayer topView: " + view.activity.topView);
				Log.d("iview",  "layer:hideLayer topView.getParent: " + view.activity.topView.getParent()+" : "+ilayer);
				
				
				if(view.activity.topView.getParent() != ilayer) {
					return;
				}
				
				view.activity.topView = null;
				
				view.requestFocusFromTouch();
			}
			
		});
		
	}

	@JavascriptInterface
	public void setDimAmount(final float amount) {
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				Window  win=view.activity.getWindow();

				// Applies to the whole activity window, not to this view.
				win.setDimAmount(amount);
			}
		});
	}
	
	/**
	 * Saved by hold(true) and restored by hold(false) and hide.
	 */
	View previousHoldKeyView=null;//the last hold view 
	
	@JavascriptInterface
	public void move(final int x, final  int y, final  int w, final  int h) {
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					return;
				}
				DisplayMetrics dm = new DisplayMetrics();
				
				// Real metrics include the system bars, so this width can differ from the visible
				// frame used by moveAllTask.
				view.activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
				
				int screen_w=dm.widthPixels-view.activity.xpadding*2;
				
				
				// Without force_1080p the values are used as raw pixels.
				nx = x;
				ny = y;
				nw = w;
				nh = h;
				
				if(force_1080p){
					// Example: a real width of 1280 with xpadding 0 gives 0.667, so x 300 becomes
					// 200 and y 150 becomes 100.
					float ratio=screen_w*1.0f/1920;
					Log.d("IView", " window metrics : " + dm.widthPixels+"x"+dm.heightPixels+" ratio: "+ratio);
					Log.d("IView", " window metrics density: " + dm.density+" densityDpi:"+dm.densityDpi+" scaledDensity: " + dm.scaledDensity + " xdpi:"+dm.xdpi+" ydpi:"+dm.ydpi);
				
					nx = (int) (x * ratio);
					ny = (int) (y * ratio);
					
					// In scale mode the view keeps its w×h size and is scaled about its top-left
					// corner, so it appears w*ratio wide. When ratio > 1 the size is scaled
					// instead.
					if(use_scale_mode && ratio<=1){
						iview.setPivotX(0);
						iview.setPivotY(0);
						iview.setScaleX(ratio);
						iview.setScaleY(ratio);
					
					}else{
						nw = (int) (w * ratio);
						nh = (int) (h * ratio);
					}
					
				}
				
					
				
				
				Log.d("IView", "move window orig : " + w+"x"+h+":"+x+":"+y+ "  move window to : "+nw+"x"+nh+ ":" + nx+":"+ny);
				
				// The "Move" message carries the computed values and is sent even when the view is
				// about to be hidden.
				MessageManager.sendMessage(view, objectId, "Move", nx,ny,nw,nh);
				// A width of 0 or less, or a negative height, hides the view instead of resizing
				// it. A height of 0 is accepted.
				if (w > 0 && h >= 0) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iview.getLayoutParams();
					if(lp==null){
						lp=new FrameLayout.LayoutParams(nw,nh);
					}
					// Places the view by its margins from the top-left corner.
					lp.gravity = Gravity.LEFT;
					lp.leftMargin = nx;
					lp.topMargin = ny;
					lp.height = nh;
					lp.width = nw;
					iview.setLayoutParams(lp);
				}else{
					iview.setVisibility(View.GONE);
					
				}
			}
			
		});
		
	}
	
	@JavascriptInterface
	public void moveabs(final int x, final  int y, final  int w, final  int h) {
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					return;
				}
				
				// No scaling: the values are screen pixels as given.
				int nx = x;
				int ny = y;
				int nw = w;
				int nh = h;		
					
				Log.d("IView", "move window orig : " + w+"x"+h+":"+x+":"+y+ "  move window to : "+nw+"x"+nh+ ":" + nx+":"+ny);
				
				MessageManager.sendMessage(view, objectId, "MoveAbs", nx,ny,nw,nh);
				if (w > 0 && h >= 0) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iview.getLayoutParams();
					if(lp==null){
						lp=new FrameLayout.LayoutParams(nw,nh);
					}
					lp.gravity = Gravity.LEFT;
					lp.leftMargin = nx;
					lp.topMargin = ny;
					lp.height = nh;
					lp.width = nw;
					iview.setLayoutParams(lp);
				}else{
					iview.setVisibility(View.GONE);
					
				}
			}
			
		});
		
	}

	/**
	 * Runs on the caller's thread. The fields and the shared list are written here, and
	 * moveAllTask reads them later on the UI thread.
	 */
	public void batchMove(final int x, final  int y, final  int w, final  int h) {
		batchMoveX=x;
		batchMoveY=y;
		batchMoveW=w;
		batchMoveH=h;
		
		batchMoveList.add(this);
		view.activity.uiHandler.removeCallbacks(moveAllTask);
		// Debounces: each call restarts this instance's 300 ms delay, so a burst of calls within
		// 300 ms of each other ends in one pass.
		view.activity.uiHandler.postDelayed(moveAllTask, 300);
	}
	
	/**
	 * The view most recently focused through focus or show. showLayer uses it to restore focus.
	 */
	public static View last_focused=null;
	
	
	@JavascriptInterface
	public void focus(final boolean doFocus){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}
				
				if(doFocus==true){
					last_focused=iview;
					
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();

					// Makes iview the activity's top view for focus handling.
					view.activity.topView = iview;

					MessageManager.sendMessage(view,objectId, "Focus");
				}else{
					// Clears last_focused only if this view holds it, so another view's record
					// survives.
					if(last_focused==iview){
						last_focused=null;
					}

					iview.clearFocus();
					
					view.requestFocus();

					// Hands focus and the top-view role back to the main view.
					view.activity.topView = view;

					MessageManager.sendMessage(view,objectId, "Blur");
				}
			}
			
			
		});
	}
	
	@JavascriptInterface
	public void show(final boolean focus){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null || view==null || view.activity==null){
					Log.w("IView", "The View isn't exist,you can't show it!");
					return;
				}
				
				
				Log.d("IView", "The View is showing : "+iview);
				iview.setVisibility(View.VISIBLE);
				
 
				// With focus true, does the same focus steps as focus(true), including the "Focus"
				// message.
				if (focus) {
					last_focused = iview;

					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();

					view.activity.topView = iview;

					MessageManager.sendMessage(view, objectId, "Focus");
				}
				
			}
			
			
			
		});
	}
	
	
	@JavascriptInterface
	public void show(){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null || view==null || view.activity==null){
					Log.w("IView", "The View isn't exist,you can't show it!");
					return;
				}
				
				
				Log.d("IView", "The View is showing : "+iview);
				iview.setVisibility(View.VISIBLE);
				
				
			}
			
			
			
		});
	}
	
	/**
	 * The previous key holder is saved so release can restore it. Holding twice is a no-op, so
	 * previousHoldKeyView never ends up pointing at iview itself.
	 */
	public void hold(final boolean doHold){
		if( doHold==true){
			if(view.activity.HoldKeyView==iview)
				return;
			
			previousHoldKeyView=view.activity.HoldKeyView;
			
			view.activity.HoldKeyView=iview;
			
		  }else{
			// Releases only if this view still holds keys. If another view took over, its hold
			// stays.
			if(view.activity.HoldKeyView!=iview)
				return;
			
				view.activity.HoldKeyView=previousHoldKeyView;
		  }
		
	}
	
	
	/**
	 * Depth-first search that returns true when child is parent itself or any view nested under
	 * it.
	 */
	boolean hasChild(View parent,View child){
		
		if(parent==null ){
			return false;
		}
		if(parent==child){
			return true;
		}
		
		// Past the view itself, only a group can hold the child.
		if(!(parent instanceof ViewGroup)){//not viewgroup
			return false;
		}
		
		ViewGroup vgroup=(ViewGroup)parent;
		
		for(int i=0;i<vgroup.getChildCount();i++){
			View v=vgroup.getChildAt(i);
			
			if(v==child){
				return true;
			}else if(vgroup.getChildAt(i) instanceof  ViewGroup){
				// Recurses into nested groups so deeper descendants are found.
				if(hasChild(vgroup.getChildAt(i),child)){
					return true;
				}
			}
		}
	
			
		return false;
	}
	
	
	@JavascriptInterface
	public void hide(){
		
				
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					Log.w("wae", "The  View isn't exist,you can't hide it!");
					return;
				}
				
				// If topView is iview or inside it, the top view is reset to the main view so
				// focus does not stay on a hidden view.
				if(hasChild(iview,view.activity.topView)){
					log("change topView back to "+view);
					view.activity.topView=view;
				}
				
				if(view.activity.HoldKeyView==iview){
					log("change HoldKeyView back to "+previousHoldKeyView);
					view.activity.HoldKeyView=previousHoldKeyView;
				}
				
				// Focus moves away before the view is hidden.
				if(view.activity.topView!=null){
					log("requestFocus back to topView "+view.activity.topView);
					view.activity.topView.requestFocus();
				}
				
				iview.setVisibility(View.GONE);
			
				log("hide the View : "+iview);
				
				
			}
			
		
			
		});
	}
	
	
	@JavascriptInterface
	public boolean isVisible(){
		// Reads visibility on the calling thread, without going through the UI thread.
		return iview.getVisibility()==View.VISIBLE;
	}
	
	@JavascriptInterface
	public void  setFocusable(final boolean focusable){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					return;
				}
				// Sets both flags together so touch mode behaves the same as key focus.
				iview.setFocusable(focusable);
				iview.setFocusableInTouchMode(focusable);
			}
		});
			
		
	}
	
	public void _remove(){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				
				Log.d("IView", "remove ui view "+iview);
				
				if(iview==null){
					Log.w("wae", "The  View isn't exist,you can't remove it!");
					return;
				}
				
				
				
				ViewParent pv=iview.getParent();
				if(pv!=null  && pv instanceof ViewGroup){//has parent
					((ViewGroup)pv).removeView(iview);
				}
				
				if (iview != null) {
					iview.clearFocus();
					iview.destroyDrawingCache();
				}
				// Nulling iview makes later posted runnables and checks return early.
				iview=null;
				
				hold(false);
				view.requestFocusByForce();
				
				
				
			}
			
		
			
		});
	}
	
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void setBackgroundColor(final  int color){
		// Checked on the calling thread before the change is posted.
		if(iview==null){
			return;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				iview.setBackgroundColor(color);
			}
		});
		
	}
	
	/**
	 * Packs alpha into the top byte. Example: rgb 0x123456 with alpha 128 gives 0x80123456.
	 */
	@JavascriptInterface
	public void setBackgroundColor(final  int rgb,final int alpha){
		
		// alpha in the top byte, rgb below it
		setBackgroundColor( ((alpha&0xff)<<24)|(rgb&0xffffff));
	}
	
	@JavascriptInterface
	public void setPadding(final int left,final  int top, final  int right,final int bottom){
		if(iview==null){
			return;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				iview.setPadding(left,top,right,bottom);
			}
		});
		
	}
	
	@JavascriptInterface
	public boolean isFocused(){
		
		return iview.isFocused();
	}
	
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public boolean hasFocus(){
	
		Log.d("IVIEW", "hasFocus do : " + iview +" : "+iview.hasFocus()+" : "+iview.findFocus());
		// True when iview is focused itself or contains a focused descendant.
		return iview.isFocused()||iview.hasFocus();
	}
	
	public void bringToFront(){
		if(iview==null){
			return;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				// Checked again because a _remove posted before this runnable may have cleared
				// iview.
				if(iview==null){
					return;
				}
				iview.bringToFront();
				iview.requestLayout();
				iview.invalidate();
			}
			
		});
	}
	
	public void sendToBack(){
		if(iview==null){
			return;
		}
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				if(iview==null){
					return;
				}
				// Leaves iview where it is. The main view is raised and focused instead.
				view.bringToFront();
				view.requestFocus();
			}
			
		});
	}
	
	public void _debug_find_focus(){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
				
				// Logs whichever view currently holds focus in the activity window.
				Log.d("IView", " findFocus in file: :" + view.activity.getWindow().getDecorView().findFocus().toString());
			}
			
		});
	}
	
	
}
