/*
 * Shows a notice as a strip of scrolling text over the screen, either inside a WaeActivity's root
 * view or as a window added through WindowManager. show and popDialog run showInner directly on
 * the main thread or post it to the handler. showInner attaches the view, pads and measures the
 * text, and picks one of four strip placements from the notice's position, then schedules
 * scrolling 3 s later. SimpleTextAnima then moves the text a few pixels per tick, vertically for
 * positions 0 and 2 and horizontally otherwise, reposting itself on the shared handler. stopscroll
 * cancels both pending tasks and detaches the view 500 ms later; popDialog calls it once the given
 * duration has passed.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.prisavo.wae.WaeActivity;

public class DlgMarqueeNew {
    private static final String TAG = "TalmefenNotification";

    public interface CallBack {
        void finish();
    }

    TranslateAnimation animation;
    CallBack mCallBack;

    public boolean label = false;
    public int count = 0;
    public int interval = 0;
    /**
     * Built with no Looper argument, so it is bound to the Looper of the thread that constructs
     * this object; every post and postDelayed below runs there. Message 100 restores the
     * horizontal text to full opacity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                mMarqueeText.setAlpha(1f);
                Log.d("TAG", "handleMessage");
            }
        }
    };

    /**
     * Padding appended in showInner, which keeps blank space between repeats of the scrolling
     * text.
     */
    String spaceString = "                                                                                    ";

    SimpleTextAnima textAnima = new SimpleTextAnima();
    private Context appCon;
    private WindowManager.LayoutParams wmParams;
    private WindowManager wm;
    private View popView;
    private Animation slideRightIn;
    private Animation slideLeftOut;
    private Animation slideRightOut;
    private Animation slideLeftIn;

    LinearLayout mLinearLayout;
    LinearLayout mLinearLayout2;
    private TextView mMarqueeText;
    private TextView mMarqueeText2;
    int displayWidth;
    int displayHeight;

    /**
     * Runnable that scrolls one step and reposts itself every scrollDelay ms on the handler, until
     * stopscroll removes it. isPlaying is set on each tick and cleared only by stopscroll.
     */
    class SimpleTextAnima implements Runnable {
        public int scrollStep = 3;
        public int currentScrollPos = 0;
        public int scrollDelay = 25;
        public int textWidth = 600;
        long lastTime = 0;

        public boolean isPlaying = false;

        @Override
        public void run() {
            isPlaying = true;
            if (mInfo.position == 0 || mInfo.position == 2) {
                mMarqueeText2.scrollTo(0, currentScrollPos);
                currentScrollPos += scrollStep;
                // Vertical case: the step is a fixed 3 px. The wrap point uses the measured
                // horizontal width; with textWidth 2000 and height 1080 the text wraps past 1420
                // and restarts at -1030.
                if (currentScrollPos > textWidth - displayHeight + 500) {
                    currentScrollPos = 50 - displayHeight;

                }
            } else {
                mMarqueeText.scrollTo(currentScrollPos, 0);
                // lastTime starts at 0 and carries over between shows, so the first tick sees a
                // huge gap; that gap is clamped to 50 ms, giving a 6 px step.
                long time = System.currentTimeMillis() - lastTime;
                // clamp the elapsed time so the step stays between one and two delays
                if (time > scrollDelay * 2) {
                    time = 2 * scrollDelay;
                } else if (time < scrollDelay) {
                    time = scrollDelay;
                }

                lastTime = System.currentTimeMillis();

                // Integer arithmetic: an elapsed time of 40 ms gives 3*40/25 = 4 px, so every step
                // lies between 3 and 6 px.
                currentScrollPos += (scrollStep * time / scrollDelay);
                // With textWidth 3000 the text wraps once the position passes 3000 - 1920 + 850 =
                // 1930, and restarts at -1870.
                if (currentScrollPos > textWidth - displayWidth + 850) {
                    Log.d(TAG, "reset: scrollTo " + currentScrollPos);
                    currentScrollPos = 50 - displayWidth;
                }

            }
            // Reposting here is what keeps the loop alive; removeCallbacks(textAnima) in
            // stopscroll is the only thing that ends it.
            handler.postDelayed(this, scrollDelay);
        }

        /**
         * Copies totalTextWidth from the last showInner, so showInner must run first. A negative
         * scroll places the text start 50 px from the far edge: -1870 for the 1920-wide strip and
         * -1030 for the 1080-high one.
         */
        public void start() {
            if (mInfo.position == 0 || mInfo.position == 2) {
                textWidth = totalTextWidth;
                currentScrollPos = 50 - displayHeight;
                mMarqueeText2.scrollTo(currentScrollPos, 0);
                mMarqueeText2.setVisibility(View.VISIBLE);
                mMarqueeText2.setBackgroundColor(Color.TRANSPARENT);
                handler.post(this);
            } else {
                textWidth = totalTextWidth;
                currentScrollPos = 50 - displayWidth;
                mMarqueeText.scrollTo(currentScrollPos, 0);
                mMarqueeText.setVisibility(View.VISIBLE);
                mMarqueeText.setBackgroundColor(Color.TRANSPARENT);
                handler.post(this);
            }
        }
    }

    /**
     * Pixel width of the padded text, measured in showInner with a Paint that carries only the
     * text size.
     */
    int totalTextWidth;

    public DlgMarqueeNew(Context context)
    {
        appCon = context;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d("DlgMarqueee", "displayWidth: " + displayWidth + ", displayHeight " + displayHeight);
        // Text is scaled to the real width: on a 1280 px wide display the rate is 0.667, so 30 px
        // text becomes 20 px.
        double rate = 1.0 * displayWidth / 1920;
        // scrolling positions are computed against a fixed 1920x1080 layout
        displayWidth = 1920;
        displayHeight = 1080;

        // The inflated view is reused for every notice; it is attached in showInner and detached
        // in stopscroll.
        popView = LayoutInflater.from(appCon).inflate(R.layout.pop_notice2, null);
        slideRightIn = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_in);
        slideLeftOut = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_out);
        slideRightOut = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_out);
        slideLeftIn = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_in);

        mLinearLayout = (LinearLayout) popView.findViewById(R.id.lint);
        mLinearLayout2 = (LinearLayout) popView.findViewById(R.id.lint2);
        mMarqueeText = (TextView) popView.findViewById(R.id.mytview);
        mMarqueeText2 = (TextView) popView.findViewById(R.id.mytview2);
        mLinearLayout.setVisibility(View.GONE);
        mLinearLayout2.setVisibility(View.GONE);

        mMarqueeText.setVisibility(View.INVISIBLE);
        mMarqueeText2.setVisibility(View.INVISIBLE);
        wmParams = new WindowManager.LayoutParams();
        // Both views take the first view's original size, so the two strips end up with the same
        // text size.
        float oldSize = mMarqueeText.getTextSize();
        mMarqueeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (oldSize*rate));
        mMarqueeText2.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (float) (oldSize*rate));
        if(NotificationService.fontFace!=null){
            mMarqueeText.setTypeface(NotificationService.fontFace);
            mMarqueeText2.setTypeface(NotificationService.fontFace);
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        Log.d("Notify", "type use TYPE_APPLICATION_OVERLAY");

        // The window neither takes touches nor takes key focus, and touches outside it go to the
        // windows behind.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    public boolean isVisible() {
        // False before any view exists, and false once stopscroll has set it to GONE.
        return popView == null ? false : popView.getVisibility() == View.VISIBLE;
    }

    public void OnFinished(CallBack cb) {
        this.mCallBack = cb;
    }

    private NoticeItemInfo mInfo;

    /**
     * Returns true in both cases, including when the display is only queued and has not happened
     * yet.
     */
    public boolean show(final NoticeItemInfo info) {
        Log.v(TAG, "Showing >>>>>>>>" + info.toString());
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            this.showInner(info);
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    DlgMarqueeNew.this.showInner(info);
                }
            });
        }

        return true;
    }

    public void hide() {
        // Posts even when already on the handler's thread, so the hide runs after any work queued
        // before it.
        handler.post(new Runnable() {
            public void run() {
                DlgMarqueeNew.this.hideInner();
            }
        });
    }

    public boolean popDialog(final NoticeItemInfo info, final long durationMillis) {
        Log.v(TAG, "Showing>>>>" + info.toString());
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            DlgMarqueeNew.this.popDlgInner(info, durationMillis);
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    DlgMarqueeNew.this.popDlgInner(info, durationMillis);
                }
            });
        }
        return true;
    }

    private void popDlgInner(final NoticeItemInfo info, long durationMillis) {
        showInner(info);
        // This timer is not cancelled by hide, so a later stopscroll may still arrive from an
        // earlier popDialog.
        handler.postDelayed(new Runnable() {
            public void run() {
                stopscroll();
            }
        }, durationMillis);
    }

    void hideInner() {
        stopscroll();
    }

    private void showInner(NoticeItemInfo info) {
        // Inside an activity the view goes into its root view; wmParams.type is set but is not
        // used for that add.
        if (appCon instanceof WaeActivity) {
            Log.d(TAG, "showInner with activity: " + appCon);
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            ((WaeActivity) appCon).getRootView().addView(popView);
        } else {
            Log.d(TAG, "showInner with services TYPE_SYSTEM_ALERT : " + appCon);

            // The system-alert type is tried first; if addView throws, the code retries once with
            // the overlay type.
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            boolean isSuccess = true;
            try {
                wm.addView(popView, wmParams);
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
                Log.w(TAG, "found addView Error when TYPE_SYSTEM_ALERT , skip show dialog this time. error msg: " + e.getLocalizedMessage());
            }

            if (!isSuccess) {
                Log.d(TAG, "showInner with services TYPE_APPLICATION_OVERLAY : " + appCon);
                wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                try {
                    // Only a view that the failed add left attached is taken off first.
                    if (popView.getParent() != null) {
                        wm.removeView(popView);
                    }
                    wm.addView(popView, wmParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "found addView Error when TYPE_APPLICATION_OVERLAY, skip show dialog this time. error msg: " + e.getLocalizedMessage());
                }
            }

        }

        popView.setVisibility(View.VISIBLE);
        popView.setFocusable(true);
        popView.setFocusableInTouchMode(true);
        popView.requestFocus();
        popView.requestFocusFromTouch();

        mInfo = info;

        mLinearLayout.setBackgroundColor(0xD0263C6F);
        mLinearLayout.startAnimation(slideRightIn);
        mLinearLayout2.setBackgroundColor(0xD0263C6F);
        // Position 0 slides strip 2 in from the left and position 2 slides it in from the right;
        // any other value shows strip 1.
        if (mInfo.position == 0) {
            mLinearLayout2.setVisibility(View.VISIBLE);
            mLinearLayout2.startAnimation(this.slideLeftIn);
        } else if(mInfo.position==2){
            mLinearLayout2.setVisibility(View.VISIBLE);
            mLinearLayout2.startAnimation(this.slideRightIn);
        }else{
            mLinearLayout.setVisibility(View.VISIBLE);
        }


        String text;
        // Title and content are joined with no separator; a null or empty title leaves only the
        // content.
        if (mInfo.title != null && mInfo.title.length() != 0) {
            text = mInfo.title + mInfo.content;
        } else {
            text = mInfo.content;
        }

        Log.d("Notify", "scrolling text content " + text);
        // Short text is doubled with the padding between: "Hi" becomes "Hi" + three paddings +
        // "Hi" + one padding, so a copy follows soon after.
        if (text.length() < spaceString.length()) {
            text = text + spaceString + spaceString + spaceString + text + spaceString;
        } else {
            text += spaceString;
        }

        Log.d(TAG, "scrolling text content [" + text + "]");
        int color = mInfo.text_color;
        // Clearing the text before scrolling to the start position keeps the old notice from
        // showing at the new offset.
        mMarqueeText.setText("");
        mMarqueeText.scrollTo(50 - displayWidth, 0);
        mMarqueeText.setTextColor(color);
        mMarqueeText.setText(text);
        mMarqueeText.setBackgroundColor(0xD0263C6F);
        mMarqueeText2.setText("");
        mMarqueeText2.scrollTo(50 - displayHeight, 0);
        mMarqueeText2.setTextColor(color);
        mMarqueeText2.setText(text);
        Paint paint = new Paint();
        paint.setTextSize(mMarqueeText.getTextSize());
        // Measured after padding, so the spaces count toward the wrap point used by
        // SimpleTextAnima.
        totalTextWidth = (int) paint.measureText(mMarqueeText.getText().toString());
        Log.d(TAG, "mLinearLayout location : " + mLinearLayout.getLeft() + " : " + mLinearLayout.getRight() +
                " : " + mLinearLayout.getWidth() + " x " + mLinearLayout.getHeight());

        LinearLayout parent = (LinearLayout) (mMarqueeText.getParent());
        // Placement of the strips: 0 is centred on the left, 1 is at the top, 2 is centred on the
        // right, and any other value is at the bottom.
        LinearLayout stripsParent = (LinearLayout) (mLinearLayout.getParent());
        if (mInfo.position == 0) {
            stripsParent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mLinearLayout2.setVisibility(View.VISIBLE);
            mLinearLayout.setVisibility(View.GONE);
        } else if (mInfo.position == 1) {
            stripsParent.setGravity(Gravity.TOP);
            mLinearLayout2.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.VISIBLE);
        } else if (mInfo.position == 2) {
            stripsParent.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            mLinearLayout2.setVisibility(View.VISIBLE);
            mLinearLayout.setVisibility(View.GONE);
        } else {
            stripsParent.setGravity(Gravity.BOTTOM);
            mLinearLayout.setVisibility(View.VISIBLE);
            mLinearLayout2.setVisibility(View.GONE);

        }

        // Scrolling starts 3 s after the strip appears, and the text waits at its start offset
        // until then.
        handler.postDelayed(startScrollTask, 3000);
    }

    // stopscroll drops it when the notice ends within its first 3 s.
    private final Runnable startScrollTask = new Runnable() {
        @Override
        public void run() {
            startscroll();
        }
    };


    public boolean isPlaying() {
        return textAnima.isPlaying;
    }

    public void startscroll() {
        // Text narrower than 1920 px gets extra spaces before scrolling starts; totalTextWidth is
        // not measured again, so the wrap point still uses the earlier width.
        if (totalTextWidth < displayWidth) {
            if (mInfo.position == 0 || mInfo.position == 2) {
                String text = mMarqueeText2.getText().toString();
                text += "                                                                                                                       ";
                mMarqueeText2.setText(text);
            } else {
                String text = mMarqueeText.getText().toString();
                text += "                                                                                                                       ";
                mMarqueeText.setText(text);
            }
        }

        textAnima.start();
        // bj_alpha is multiplied by 255 and truncated, so 0.5 gives alpha 127.
        mMarqueeText.setBackgroundColor(mInfo.bj_color);
        mMarqueeText.getBackground().setAlpha((int) (mInfo.bj_alpha * 255));

        mMarqueeText2.setBackgroundColor(mInfo.bj_color);
        mMarqueeText2.getBackground().setAlpha((int) (mInfo.bj_alpha * 255));

    }

    public void stopscroll() {
        // Cancelling both tasks stops the 3 s delayed start and the scroll loop, whichever of the
        // two is pending.
        handler.removeCallbacks(startScrollTask);
        handler.removeCallbacks(textAnima);
        textAnima.isPlaying = false;
        mMarqueeText.setVisibility(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            //关窗口
            public void run() {
                NotificationService.log("stopscroll .... ");
                // Guards against detaching twice when stopscroll is called more than once within
                // 500 ms.
                if (popView.getVisibility() == View.GONE) {
                    return;
                }

                mLinearLayout.setVisibility(View.GONE);
                popView.setVisibility(View.GONE);
                // Any exception thrown while removing the view is swallowed, and the view stays
                // GONE.
                try {
                    if (appCon instanceof WaeActivity) {
                        ((WaeActivity) appCon).getRootView().removeView(popView);
                    } else {
                        if (wm != null) {
                            wm.removeView(popView);
                        }
                    }
                } catch (Exception ex) {

                }

            }
        }, 500);
    }

}
