/*
 * Hosts a carousel of pages, each the decor view of a child activity started through the
 * LocalActivityManager, and flips between them on three broadcasts: previous, next and
 * show-by-index. startWebViewInNewFlipper must run first: it builds two stacked RelativeLayouts,
 * with the front visible and the back gone, puts the first page in the front and creates the page
 * list. addWeb then only appends further pages. On each flip the target page is placed in the back
 * layout, the two references are swapped and slide animations run, so web_front always names the
 * visible container. Page scripts are told when they leave and enter the foreground.
 */
package com.prisavo.wae;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class WaeActivityGroup extends ActivityGroup {
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Before the page changes, the shown page gets onNotifyBackgroundWebView after 1 ms;
            // pages with no view tagged "webview" are skipped. webs is dereferenced here, so this
            // needs startWebViewInNewFlipper to have run.
            View backgroundWebViewFrame = webs.get(current_page).findViewWithTag("webview");
            if (backgroundWebViewFrame != null) {
                WebView lastWeb = (WebView) backgroundWebViewFrame;
                if (lastWeb != null) {
                    lastWeb.loadUrl("javascript:setTimeout(function(){onNotifyBackgroundWebView()},1);");
                }
            }
            if (intent.getAction().equals("com.talmefen.action.flipper.showPrevious")) {
                // Wraps from the first page to the last: with 3 pages and current_page 0,
                // current_page becomes 2.
                if (current_page - 1 < 0) {
                    current_page = webs.size() - 1;
                } else {
                    current_page--;
                }
                // The incoming page starts one own width to the left (-1.0) and slides to 0, while
                // the outgoing one moves from 0 to one width right.
                Animation anim_right_in = getAnimation("PUSH_RIGHT_IN", -1.0f, 0.0f);
                Animation anim_right_out = getAnimation("PUSH_RIGHT_OUT", 0.0f, 1.0f);
                // The back container is emptied and then filled with the target page; addView
                // first detaches that page from the front if it has a parent.
                web_back.removeAllViews();
                RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                ll.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ll.addRule(RelativeLayout.CENTER_VERTICAL);
                addView(webs.get(current_page), ll);
                // Swapping the references makes the just-filled container the front, so the next
                // flip loads into the other one; the visibility calls must come after the swap.
                RelativeLayout tempRl = web_front;
                web_front = web_back;
                web_back = tempRl;
                web_front.setVisibility(View.VISIBLE);
                web_front.startAnimation(anim_right_in);
                web_back.startAnimation(anim_right_out);
                web_back.setVisibility(View.GONE);
            } else if (intent.getAction().equals("com.talmefen.action.flipper.showNext")) {
                // Wraps past the end: with 3 pages and current_page 2, current_page becomes 0.
                if (current_page + 1 > webs.size() - 1) {
                    current_page = 0;
                } else {
                    current_page++;
                }
                // Mirror of the previous-page slide: the new page enters from the right (1.0) and
                // the old one leaves to the left (-1.0).
                Animation anim_left_in = getAnimation("PUSH_LEFT_IN", 1.0f, 0.0f);
                Animation anim_left_out = getAnimation("PUSH_LEFT_OUT", 0.0f, -1.0f);
                web_back.removeAllViews();
                RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                ll.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ll.addRule(RelativeLayout.CENTER_VERTICAL);
                addView(webs.get(current_page), ll);
                RelativeLayout tempRl = web_front;
                web_front = web_back;
                web_back = tempRl;
                web_front.setVisibility(View.VISIBLE);
                web_front.startAnimation(anim_left_in);
                web_back.startAnimation(anim_left_out);
                web_back.setVisibility(View.GONE);
            } else if (intent.getAction().equals("com.talmefen.action.flipper.show")) {
                // -1 means the extra is missing; a request for the current page or an index
                // outside the list changes nothing.
                int index = intent.getIntExtra("index", -1);
                if (index != -1 && current_page != index) {
                    if (webs != null && index >= 0 && index < webs.size()) {
                        Animation anim_in, anim_out;
                        // Direction follows the index and does not wrap: a higher index slides
                        // like next and a lower one like previous, so a jump from page 2 to page 0
                        // slides like previous.
                        if (index > current_page) {
                            anim_in = getAnimation("PUSH_LEFT_IN", 1.0f, 0.0f);
                            anim_out = getAnimation("PUSH_LEFT_OUT", 0.0f, -1.0f);
                        } else {
                            anim_in = getAnimation("PUSH_RIGHT_IN", -1.0f, 0.0f);
                            anim_out = getAnimation("PUSH_RIGHT_OUT", 0.0f, 1.0f);
                        }
                        web_back.removeAllViews();
                        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        ll.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        ll.addRule(RelativeLayout.CENTER_VERTICAL);
                        addView(webs.get(index), ll);
                        RelativeLayout tempRl = web_front;
                        web_front = web_back;
                        web_back = tempRl;
                        web_front.setVisibility(View.VISIBLE);
                        web_front.startAnimation(anim_in);
                        web_back.startAnimation(anim_out);
                        web_back.setVisibility(View.GONE);
                        // Here current_page changes only after the views move, since the branch
                        // works from index; the previous and next branches set it first.
                        current_page = index;
                    }
                }
            }
            // Runs after any action, even an unknown one or a rejected show, so a rejected show
            // tells the same page both background and then, 2000 ms later, foreground.
            View foregroundWebViewFrame = webs.get(current_page).findViewWithTag("webview");
            if (foregroundWebViewFrame != null) {
                WebView curWeb = (WebView) foregroundWebViewFrame;
                if (curWeb != null) {
                    curWeb.loadUrl("javascript:setTimeout(function(){onNotifyForegroundWebView()},2000);");
                }
            }
        }

    }

    /**
     * Static cache of slide animations keyed by name, shared by all instances; this class asks for
     * only four names, so the clear in getAnimation past 6 entries is not reached by these calls.
     */
    private static HashMap<String, Animation> xAnimations = new HashMap<String, Animation>(4);
    MyReceiver mReceiver = new MyReceiver();
    public LinearLayout web_layout;
    /**
     * Decor views of the started pages in order, indexed by current_page; null until
     * startWebViewInNewFlipper runs, which addWeb checks.
     */
    public ArrayList<View> webs;
    public RelativeLayout web_front, web_back;
    private LocalActivityManager activitymanager;
    /**
     * Index in webs of the visible page; 0 is the page added by startWebViewInNewFlipper.
     */
    int current_page;
    /**
     * Slide duration in milliseconds, static and so shared by all instances.
     */
    private static int mAnimationTime = 1100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.talmefen.action.flipper.showPrevious");
        filter.addAction("com.talmefen.action.flipper.showNext");
        filter.addAction("com.talmefen.action.flipper.show");
        // From Android 13 a runtime receiver must be declared exported or not; this one is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check and reset keep unregisterReceiver to one call per registration.
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }


    public boolean startWebViewInNewFlipper(String activityClassName) {
        boolean ret = false;
        activitymanager = this.getLocalActivityManager();

        // Each call builds a new page list and new containers, so pages added before are dropped.
        webs = new ArrayList<View>();
        web_layout = new LinearLayout(this);
        web_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        web_front = new RelativeLayout(this);
        web_front.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        web_back = new RelativeLayout(this);
        web_back.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // Both containers sit in one LinearLayout; with the back one GONE only the front takes
        // space.
        web_layout.addView(web_front);
        web_layout.addView(web_back);
        web_front.setVisibility(View.VISIBLE);
        web_back.setVisibility(View.GONE);
        Intent webviewact;
        webviewact = new Intent(activityClassName);
        webviewact.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        webviewact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // The class name serves both as the LocalActivityManager id and as the intent action;
            // the decor view of the returned child window becomes the page.
            Window wd = activitymanager.startActivity(activityClassName, webviewact);
            View myweb = wd.getDecorView();

            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            ll.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ll.addRule(RelativeLayout.CENTER_VERTICAL);
            web_front.addView(myweb, ll);
            webs.add(myweb);
            // The content is set only when the activity started; after a failure this call sets no
            // content and returns false.
            this.setContentView(web_layout);
            ret = true;
        } catch (ActivityNotFoundException ex) {
            // On failure the stack trace goes to mmlog2.txt at the external storage root, only
            // when storage is mounted; PrintWriter truncates the file, so earlier contents are
            // replaced.
            String sdcardState = android.os.Environment.getExternalStorageState();
            if (sdcardState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                File destDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
                File logfile = new File(destDir, "mmlog2.txt");
                try {
                    if (!logfile.exists()) {
                        logfile.createNewFile();
                    }

                    PrintWriter pw = new PrintWriter(logfile);
                    ex.printStackTrace(pw);
                    pw.close();

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }


    public boolean addWeb(String activityClassName) {
        // Returns false until startWebViewInNewFlipper has set up the page list and the activity
        // manager.
        if (webs == null) {
            return false;
        }
        if (activitymanager == null) {
            return false;
        }
        boolean ret = false;

        Intent webviewact;
        webviewact = new Intent(activityClassName);
        webviewact.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        webviewact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            Window wd = activitymanager.startActivity(activityClassName, webviewact);
            View myweb = wd.getDecorView();

            // The page is only appended and stays off screen until a flip reaches its index.
            webs.add(myweb);
            ret = true;
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    private void addView(View view, ViewGroup.LayoutParams ll) {
        //先把view从原来的rl中移除
        if (view.getParent() != null) {
            // Only the front is searched, because the receiver clears the back just before each
            // call; with a single page, previous or next moves that same view from the front to
            // the back before the swap.
            web_front.removeView(view);
        }
        web_back.addView(view, ll);
    }

    private Animation getAnimation(String name, float fromXDelta, float toXDelta) {

        // Once more than 6 entries are cached the whole cache is cleared, and entries are rebuilt
        // on demand.
        if (xAnimations.size() > 6) {
            xAnimations.clear();
        }

        Animation mAnimation = xAnimations.get(name);
        if (mAnimation == null) {
            // The x deltas are fractions of the view's own width and y stays 0, so the slide is
            // purely horizontal.
            mAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, fromXDelta,
                    Animation.RELATIVE_TO_SELF, toXDelta,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            mAnimation.setDuration(mAnimationTime);
            xAnimations.put(name, mAnimation);
        }
        return mAnimation;
    }

    //设置动画
    public void setAnimation(int mAnimationTime) {
        // Applies only to animations created later; cached ones keep the duration they were built
        // with.
        WaeActivityGroup.mAnimationTime = mAnimationTime;
    }
}
