/*
 * Implements a focus-change callback that, each time the view gains focus, writes a scale from
 * WebViewSettingUtil into WebView's hidden default-scale float. The reflected field is found once,
 * cached in mDefaultScaleField and reused on later focus gains. Only the constructors given an
 * Activity set mActivity; the Context-only ones leave it null, and that null is then passed to
 * getInitScaleValue.
 */
package com.prisavo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.prisavo.tools.ui.WebViewSettingUtil;

import java.lang.reflect.Field;

public class PrisavoWebView extends WebView implements View.OnFocusChangeListener {

    private Activity mActivity = null;
    private Field mDefaultScaleField = null;

    @SuppressWarnings("unused")
    private PrisavoWebView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    private PrisavoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unused")
    private PrisavoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * baseContext backs the WebView, while the separate activity is used only for the scale lookup
     * on focus.
     */
    public PrisavoWebView(Context baseContext, Activity mActivity) {
        super(baseContext);
        this.mActivity = mActivity;
    }

    public PrisavoWebView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mActivity = context;
    }

    @SuppressWarnings("unused")
    private PrisavoWebView(Activity context, AttributeSet attrs) {
        super(context, attrs);
        this.mActivity = context;
    }

    @SuppressWarnings("unused")
    private PrisavoWebView(Activity context) {
        super(context);
        this.mActivity = context;
    }

    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        if (hasfocus) {
            // Each reflection failure is only printed; if the field does not exist,
            // mDefaultScaleField stays null and the lookup is retried on every focus gain.
            try {
                // the default scale is a hidden WebView field, reached by reflection
                if (mDefaultScaleField == null) {
                    mDefaultScaleField = WebView.class.getDeclaredField("mDefaultScale");
                    mDefaultScaleField.setAccessible(true);
                }
                float scaleWebView = WebViewSettingUtil.getInitScaleValue(mActivity, false);
                // The value is divided by 100 before it is written, so 150 becomes a scale factor
                // of 1.5.
                scaleWebView /= 100;
                mDefaultScaleField.setFloat(this, scaleWebView);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }
}
