/*
 * Builds a download progress dialog in code: a spinner with a white percentage label under it,
 * centred in a vertical layout with 40 px padding. Show, Dismiss and isShowing act on the wrapped
 * Dialog, and key presses reach a caller's View.OnKeyListener.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The progress shown while a tva package downloads: a spinner with the percentage under it.
 */
public class CircleProgressDialog {

    private final Dialog dialog;
    private final TextView percent;

    public CircleProgressDialog(Context context) {
        dialog = new Dialog(context);
        // Not cancelable, so back or a touch outside doesn't close it; keys still reach the
        // listener given to setKeyListener.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        percent = new TextView(context);
        percent.setTextColor(Color.WHITE);
        percent.setGravity(Gravity.CENTER);
        layout.addView(percent);
        dialog.setContentView(layout);
    }

    public void setProgress(int progress) {
        // Example: 42 shows "42%"; no range is enforced.
        percent.setText(progress + "%");
    }

    public void setKeyListener(final View.OnKeyListener listener) {
        // Dialog key events carry no View, so the percentage label is passed as the listener's
        // view, and the listener's result tells whether the key was consumed.
        dialog.setOnKeyListener((d, keyCode, event) -> listener.onKey(percent, keyCode, event));
    }

    public void Show() {
        dialog.show();
    }

    public void Dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
