/*
 * Builds standard alert dialogs for alert, confirm, prompt and message, and shows them on the UI
 * thread even when called from another thread. Each button dismisses its dialog, then tells the
 * caller's close listener which button or text ended it. The dialog last shown is kept in
 * lastDialog, for example to pass to checkTimeout.
 */
package com.prisavo.wae;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine's alert, confirm, prompt and message dialogs, shown on the UI thread from any thread.
 * Alert and confirm close with "ok" or "cancel", prompt with the text entered or null.
 */
public class WaeDialog {

    public interface OnCloseListener {
        void onClose(Context context, String command);
    }

    public interface CustomDialog {
        void show(Context context, String message, OnCloseListener onCloseListener);
    }

    public interface CustomPromptDialog {
        void show(Context context, String message, String defaultValue, OnCloseListener onCloseListener);
    }

    /** A message for a custom dialog to show. */
    public static class CustomDialogMessage {
        public final Context context;
        public final String message;

        public CustomDialogMessage(Context context, String message) {
            this.context = context;
            this.message = message;
        }
    }

    public static CustomDialog customAlertDialog = null;
    public static CustomDialog customConfirmDialog = null;
    public static CustomPromptDialog customPromptDialog = null;
    public static int mTheme = 0;
    public static Dialog lastDialog = null;

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** Runs on the UI thread and waits for it, so lastDialog is set when this returns. */
    private static void onUiThread(Runnable run) {
        // On the UI thread the work runs inline, since waiting there for a posted task would block
        // the very thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        uiHandler.post(() -> {
            try {
                run.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Waits at most five seconds; on interruption or timeout it just returns, and the
            // dialog may still be about to appear.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    private static DialogInterface.OnClickListener close(final Context context, final OnCloseListener listener, final String command) {
        return (dialog, which) -> {
            // The dialog is already gone by the time the listener runs.
            dialog.dismiss();
            if (listener != null) {
                listener.onClose(context, command);
            }
        };
    }

    private static void show(final AlertDialog.Builder builder) {
        // builder.show creates and shows the dialog in one step, which must happen on the UI
        // thread.
        onUiThread(() -> lastDialog = builder.show());
    }

    public static void alert(Context context, String title, String message, OnCloseListener listener) {
        // Not cancelable, so BACK or an outside touch cannot close it without the listener hearing
        // "ok".
        show(new AlertDialog.Builder(context, mTheme).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, close(context, listener, "ok")));
    }

    public static void confirm(Context context, String title, String message, OnCloseListener listener) {
        // Likewise only the two buttons close it, giving "ok" or "cancel".
        show(new AlertDialog.Builder(context, mTheme).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, close(context, listener, "ok"))
                .setNegativeButton(android.R.string.cancel, close(context, listener, "cancel")));
    }

    public static void prompt(final Context context, final String title, final String message, final String defaultValue,
                              final OnCloseListener listener) {
        onUiThread(() -> {
            final EditText input = new EditText(context);
            input.setText(defaultValue);
            lastDialog = new AlertDialog.Builder(context, mTheme).setTitle(title).setMessage(message).setView(input)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        // OK returns the current text, possibly empty; cancel passes null, so
                        // callers can tell the two apart.
                        listener.onClose(context, input.getText().toString());
                    })
                    .setNegativeButton(android.R.string.cancel, close(context, listener, null)).show();
        });
    }

    public static void message(Context context, String title, String message) {
        // Cancelable and with no listener, so the caller learns nothing about how it closed.
        show(new AlertDialog.Builder(context, mTheme).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null));
    }

    /** After timeout ms, dismisses the dialog if it still shows and runs onTimeout. */
    public static void checkTimeout(final Dialog dialog, int timeout, final Runnable onTimeout) {
        // The timer starts at this call, not when the dialog appears.
        if (dialog == null || timeout <= 0) {
            return;
        }
        uiHandler.postDelayed(() -> {
            // If a button closed it first, nothing happens and onTimeout is skipped; a dialog
            // closed by timeout never calls its close listener.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (onTimeout != null) {
                    onTimeout.run();
                }
            }
        }, timeout);
    }
}
