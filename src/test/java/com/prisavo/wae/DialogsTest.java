/*
 * Checks the dialogs a page can raise: alert, confirm and prompt from the WebChromeClient,
 * geolocation prompts, fullscreen video, window open and close, the UI.Dialog object and
 * UI.UISettings. Each case shows a dialog and presses a button through click. It then checks
 * either the JsResult handed in or the script sent back to the page through lastScript. Static
 * fields a test changes, WaeDialog.customAlertDialog and WaeWebView.totalViewsNum, are reset so
 * later tests see defaults.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.UISettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

public class DialogsTest extends PageTest {

    final String[] answer = new String[1];
    /**
     * The receiver runs when a JsResult completes, whether confirmed or cancelled, and marks
     * answer; cancellation itself is read from the shadow's wasCancelled.
     */
    final JsResult.ResultReceiver receiver = result -> answer[0] = "confirm";

    @After
    public void noCustomDialogs() {
        // UI settings can put a custom alert dialog in this static field, so it is cleared after
        // every test.
        WaeDialog.customAlertDialog = null;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click lets posted callbacks, such as scripts sent to the
     * page, run before the next assertion.
     */
    private static void click(int button) {
        latest().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageAlertConfirmAndPromptShowDialogsAndAnswerThePage() {
        WaeWebChromeClient chrome = view.waeWebChromeClient;
        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(view, PAGE, "Delete it?", confirm);
        assertEquals("Confirm", shadowOf(latest()).getTitle().toString());
        assertEquals("Delete it?", shadowOf(latest()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the JsResult.
        assertTrue(shadowOf(confirm).wasCancelled());

        chrome.onJsAlert(view, PAGE, "Saved", new JsResult(receiver));
        assertEquals("Alert", shadowOf(latest()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm", answer[0]);

        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(view, PAGE, "Your name?", "ann", prompt);
        assertEquals("Prompt", shadowOf(latest()).getTitle().toString());
        ((EditText) shadowOf(latest()).getView()).setText("bob");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("bob", prompt.getStringResult());
        JsPromptResult cancelled = new JsPromptResult(receiver);
        chrome.onJsPrompt(view, PAGE, "Your name?", "ann", cancelled);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        final Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        view.waeWebChromeClient.onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        // No answer is given until a button is pressed; negative denies and positive allows.
        assertNull(allowed[0]);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(allowed[0]);
        view.waeWebChromeClient.onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(allowed[0]);
    }

    @Test
    public void fullscreenVideoHidesThePageUntilItEndsAndGivesBackTheOrientation() {
        WaeWebChromeClient chrome = view.waeWebChromeClient;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final boolean[] hidden = new boolean[1];
        // Showing the custom view hides the page and forces landscape.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // A progress change while the custom view is up ends it through its callback; hiding it
        // restores the page and the portrait orientation set before.
        chrome.onProgressChanged(view, 10);
        assertTrue(hidden[0]);
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void windowOpenShowsANewViewAndCloseShowsTheOpener() {
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // The message carries the WebViewTransport, and onCreateWindow puts the new view into it.
        android.os.Message message = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        message.obj = transport;
        int views = WaeWebView.totalViewsNum;
        assertTrue(view.waeWebChromeClient.onCreateWindow(view, false, true, message));
        WaeWebView popup = (WaeWebView) transport.getWebView();
        // The popup becomes the first view, adds one to the static view count and is tagged with
        // its opener.
        assertEquals(popup, activity.views.getFirst());
        assertEquals(views + 1, WaeWebView.totalViewsNum);
        assertEquals(view, popup.getTag());
        assertTrue(popup.isShown());

        // Closing the popup detaches it, shows the opener again and gives the count back.
        popup.waeWebChromeClient.onCloseWindow(popup);
        assertNull(popup.getParent());
        assertTrue(view.isShown());
        assertEquals(views, WaeWebView.totalViewsNum);

        // At maxViewCount no window is made and a FATAL dialog is shown; the count is restored
        // afterwards because it is static.
        WaeWebView.totalViewsNum = WaeSettings.s().maxViewCount;
        assertFalse(view.waeWebChromeClient.onCreateWindow(view, false, true, message));
        assertEquals("FATAL", shadowOf(latest()).getTitle().toString());
        WaeWebView.totalViewsNum = views;
    }

    @Test
    public void dialogObjectAnswersWithItsEvents() throws Exception {
        int dialog = make("UI.Dialog");
        // Each show call answers through an event script that names the button, value or reason.
        call(dialog, "showConfirm", "Continue?", 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastScript(), lastScript().contains("onClose( { arguments : ['ok']"));

        // After 5000 milliseconds the alert closes itself and sends onTimeout.
        call(dialog, "showAlert", "Wait", 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(latest().isShowing());
        assertTrue(lastScript(), lastScript().contains("onTimeout( { arguments : ['alert']"));

        call(dialog, "setTitle", "Name");
        call(dialog, "setOKBtn", "Save");
        call(dialog, "setCancelBtn", "Back");
        // The title and button texts set before showInput are used, and OK sends back the input's
        // text, here the initial ann.
        call(dialog, "showInput", "ann");
        assertEquals("Name", shadowOf(latest()).getTitle().toString());
        assertEquals("Save", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastScript(), lastScript().contains("onOK( { arguments : ['ann']"));

        // The list is a JSON object of label to value; clicking the first item sends its value 1.
        call(dialog, "showList", "{\"One\":1}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(lastScript(), lastScript().contains("onItemClick( { arguments : [1]"));

        // The HTML runs in a WebView with JavaScript on and a waedialog bridge. The page can fetch
        // the given code with _getJsCode and set a return value, and closing the window sends that
        // value in onclose.
        call(dialog, "showHtmlData", "<p>Rate it</p>", "waedialog.setReturnValue('5')");
        WebView page = (WebView) shadowOf(latest()).getView();
        assertTrue(page.getSettings().getJavaScriptEnabled());
        Object waedialog = shadowOf(page).getJavascriptInterface("waedialog");
        assertEquals("waedialog.setReturnValue('5')", pageCalls(waedialog, "_getJsCode"));
        pageCalls(waedialog, "setReturnValue", "5");
        shadowOf(page).getWebChromeClient().onCloseWindow(page);
        assertTrue(lastScript(), lastScript().contains("onclose( { arguments : ['5']"));
    }

    /** Calls a bridge method as a WebView does: only methods marked @JavascriptInterface are seen. */
    private static Object pageCalls(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError(name + " is not reachable from the page");
    }

    @Test
    public void uiSettingsSavesTheResolutionAndSetsFullScreenExitAndCustomAlerts() throws Exception {
        int ui = make("UI.UISettings");
        call(ui, "set720P");
        // set720P stores 720 as the saved resolution.
        assertEquals("720", UISettings.getSavedResolution(activity));
        fromPage(() -> call(ui, "setFullScreen", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // CONFIRM makes the back key ask with the TAG_EXIT text, falling back to EXIT ?, and OK
        // finishes the activity.
        call(ui, "setExitType", "CONFIRM");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Internationalization.get("TAG_EXIT", "EXIT ?"), shadowOf(latest()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // setHtmlAlertDialog1 makes page alerts show a dialog with the message and an htmldialog
        // WebView loading alert.html relative to the page; the looper is advanced a second before
        // the dialog is inspected.
        call(ui, "setHtmlAlertDialog1", "alert.html", 400, 300);
        view.waeWebChromeClient.onJsAlert(view, PAGE, "Hi", new JsResult(receiver));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView html = shadowOf(latest()).getView().findViewById(R.id.htmldialog);
        assertEquals("http://localhost/page/alert.html", shadowOf(html).getLastLoadedUrl());
        assertEquals("Hi", shadowOf(latest()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm", answer[0]);

        // answer is cleared so the next check shows that this alert, closed with the neutral
        // button, completes its result.
        answer[0] = null;
        call(ui, "setHtmlAlertDialog", "alert.html", 0, 0);
        view.waeWebChromeClient.onJsAlert(view, PAGE, "Hi", new JsResult(receiver));
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("confirm", answer[0]);
    }
}
