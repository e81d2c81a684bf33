/*
 * Turns dialog requests from page script into Android dialogs and reports user actions back to the
 * page through MessageManager.sendMessage, with events such as Close, Timeout, OK and ItemClick.
 * showAlert, showConfirm and ShowPrompt hand off to WaeDialog and use a custom dialog when one is
 * set. The other methods share one AlertDialog.Builder created in init: setters add the title,
 * message, buttons and back handling. show, showInput, showHtmlUrl and showHtmlData then pick the
 * body and go through showInner, which builds the dialog and starts the optional auto-dismiss from
 * setTimeout. Settings stay on the builder between shows.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog extends WaeAbstractJsObject{

	/**
	 * Shared by all builder-based shows and never reset, so titles and buttons set once carry over
	 * to later dialogs.
	 */
	private AlertDialog.Builder builder = null;
	private EditText inputBox = null;
	private WebView htmlView = null;
	String returnValue = null;
	private int mDelayMillis = 0;
	private AlertDialog alertDialog = null;

	@Override
	protected void init() {
		builder = new AlertDialog.Builder(view.getContext());
	}
	
	/**
	 * A custom alert set on WaeDialog is used in place of the default, which takes its title from
	 * settings; either way the close result is sent as Close. checkTimeout is then given
	 * WaeDialog.lastDialog with a runnable that sends Timeout carrying alert.
	 */
	public void showAlert(String content,int timeout){ //基础对话框
		if(WaeDialog.customAlertDialog != null)
		WaeDialog.customAlertDialog.show(view.activity, content, new WaeDialog.OnCloseListener() {
			
			@Override
			public void onClose(Context context, String result) {
				log("show alert onclose ... "+result);
				MessageManager.sendMessage(view, objectId, "Close", result);
			}
		});
		else{
			WaeDialog.alert(view.activity, WaeSettings.s().alertTitle, content, new WaeDialog.OnCloseListener() {
				
				@Override
				public void onClose(Context context, String result) {
					MessageManager.sendMessage(view, objectId, "Close", result);
				}
			});
		}
		WaeDialog.checkTimeout(WaeDialog.lastDialog, timeout,new Runnable(){
			@Override
			public void run() {
				MessageManager.sendMessage(view, objectId, "Timeout", "alert");
			}
		});
	}
	
	/**
	 * Same flow as showAlert, with Timeout carrying confirm.
	 */
	public void showConfirm(String content,int timeout){
		if(WaeDialog.customConfirmDialog != null)
		WaeDialog.customConfirmDialog.show(view.activity, content, new WaeDialog.OnCloseListener() {
			
			@Override
			public void onClose(Context context, String result) {
				MessageManager.sendMessage(view, objectId, "Close", result);
			}
		});
		else{
			WaeDialog.confirm(view.activity, WaeSettings.s().confirmTitle, content, new WaeDialog.OnCloseListener() {
				
				@Override
				public void onClose(Context context, String result) {
					MessageManager.sendMessage(view, objectId, "Close", result);
				}
			});
		}
		WaeDialog.checkTimeout(WaeDialog.lastDialog, timeout,new Runnable(){
			@Override
			public void run() {
				MessageManager.sendMessage(view, objectId, "Timeout", "confirm");
			}
		});
	}
	
	/**
	 * Same flow as showAlert, but the dialog is pre-filled with defaultValue and Timeout carries
	 * prompt.
	 */
	public void ShowPrompt(String content,String defaultValue,int timeout){
		if(WaeDialog.customPromptDialog !=null)
			WaeDialog.customPromptDialog.show(view.activity, content, defaultValue,new WaeDialog.OnCloseListener() {
				
				@Override
				public void onClose(Context context, String result) {
					MessageManager.sendMessage(view, objectId, "Close", result);
				}
			});
		else
			WaeDialog.prompt(view.activity, WaeSettings.s().promptTitle, content, defaultValue,new WaeDialog.OnCloseListener() {
				
				@Override
				public void onClose(Context context, String result) {
					MessageManager.sendMessage(view, objectId, "Close", result);
				}
			});
		WaeDialog.checkTimeout(WaeDialog.lastDialog, timeout,new Runnable(){
			@Override
			public void run() {
				MessageManager.sendMessage(view, objectId, "Timeout", "prompt");
			}
		});
	}
	
	/**
	 * Back closes the dialog and sends Back only when allowBack is true. A listener set by an
	 * earlier true call stays on the builder after a later false call, but it cannot fire while
	 * cancelling is off.
	 */
	public void setAllowBack(final boolean allowBack) {
		builder.setCancelable(allowBack);
		if(allowBack){
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					MessageManager.sendMessage(view, objectId, "Back");
				}
			});
		}
	}
	
	public void setTitle(String title) {
		builder.setTitle(title);
	}
	
	public void setMessage(String msg) {
		builder.setMessage(msg);
	}
	
	public void setOKBtn(String okLabel) {
		builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// inputBox is non-null once showInput has run; otherwise the OK result is the
				// literal text null.
				if(inputBox != null)
				MessageManager.sendMessage(view, objectId, "OK", inputBox.getText().toString());
				else
					MessageManager.sendMessage(view, objectId, "OK", "null");
			}
		});
	}
	
	public void setCancelBtn(String cancelLabel) {
		builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageManager.sendMessage(view, objectId, "Cancle", "Cancle");
			}
		});
	}
	
	public void setNeutralBtn(String neutralLabel) {
		builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageManager.sendMessage(view, objectId, "Neutral", "Neutral");
			}
		});
	}
	
	/**
	 * Milliseconds until each later shown dialog is dismissed; zero or less turns auto-dismiss
	 * off. The value stays set for later shows.
	 */
	public void setTimeout(int msec) {
		mDelayMillis = msec;
	}
	
	private void removeDialogDelayed() {
		if(mDelayMillis <= 0) return;
		// The runnable reads alertDialog when it fires, so it dismisses whichever dialog showInner
		// stored last.
		view.activity.uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(alertDialog != null)
					alertDialog.dismiss();
			}
		}, mDelayMillis);
	}
	
	public void show() {
		// Clears any input box or web view an earlier show left on the shared builder, so the
		// dialog has only its title, message and buttons.
		builder.setView(null);
		showInner();
	}
	
	public void showInner() {
		// builder.show creates and displays a new dialog on each call; the field keeps only the
		// latest one for the delayed dismiss.
		alertDialog = builder.show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		removeDialogDelayed();
	}
	
	public void showInput(String defaultInfo){
		inputBox = new EditText(view.getContext());
		inputBox.setSingleLine();
		inputBox.setText(defaultInfo);
		builder.setView(inputBox);
		showInner();
	}
	
	/**
	 * items is a JSON object whose keys are the labels, in the object's iteration order; a tap
	 * sends the value under the tapped key as ItemClick. It uses its own builder, so the title,
	 * buttons and timeout from the setters do not apply. Invalid JSON only prints the error and
	 * shows nothing.
	 */
	public void showList(final String items){
		try {
			final JSONObject jsonObject = new JSONObject(items);
			final String[] keys = new String[jsonObject.length()];
			int index = 0;
			Iterator<String> mainkeys = jsonObject.keys();
			while(mainkeys.hasNext()){
				keys[index] = mainkeys.next();
				index ++;
			}
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(view.activity);
			mBuilder.setItems(keys, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						MessageManager.sendMessage(view, objectId, "ItemClick", jsonObject.get(keys[which]));
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("wae", "list dialog occur error, index is  " + which);
					}
				}
			});
			mBuilder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The url is resolved against the host page's url, so sub/page.html seen from x/app/index.html
	 * becomes x/app/sub/page.html. If the host url cannot be parsed, the error text is loaded into
	 * the web view, but the method returns before showInner, so no dialog appears.
	 */
	public void showHtmlUrl(String url,String jsCode){
		initWebView(jsCode);
		try {
			URI baseUri = new URI(view.getUrl());
			URI toUri = baseUri.resolve(url);
			htmlView.loadUrl(toUri.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			htmlView.loadData("Error URL: "+url, "text/plain", "utf-8");
			return;
		}
		showInner();
	}
	
	public void showHtmlData(String data,String jsCode){
		initWebView(jsCode);
		// The host page's url is the base, so relative links and resources in data resolve as they
		// would on that page.
		htmlView.loadDataWithBaseURL(view.getUrl(), data, "text/html","utf-8","");
		showInner();
	}
	
	/**
	 * Builds a fresh web view for the dialog body with script enabled and exposes an object named
	 * waedialog to it. _getJsCode hands back jscode, and setReturnValue stores the page's result
	 * in returnValue.
	 */
	private void initWebView(String jscode) {
		htmlView = new WebView(view.getContext());
		htmlView.getSettings().setJavaScriptEnabled(true);
		htmlView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String _getJsCode() {
				return jscode;
			}
			
			@JavascriptInterface
			public void setReturnValue(String value) {
				returnValue = value;
			}
			
			@JavascriptInterface
			public String _fixReturnJsCode() {
				return "";
			}
		}, "waedialog");
		htmlView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// ---- set javascript--
				if(jscode == null || jscode.length() <= 0) return ;
				view.loadUrl("javascript:setTimeout('eval(waedialog._getJsCode())',1);");
				view.loadUrl("javascript:setTimeout('eval(waedialog._fixReturnJsCode())',1);");

			}
		});
		htmlView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				// Here view is the host view field, so the page that opened the dialog receives
				// close when the dialog page calls window.close. It carries the last value stored
				// through setReturnValue.
				MessageManager.sendMessage(view, objectId, "close", returnValue);
			}
		});
		builder.setView(htmlView);
	}
	

}
