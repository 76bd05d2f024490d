package com.obsalio.mobile;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Object model to handle rich push messages, including rich HTML pages.
 */
public class ObsalioRichPushObject extends ObsalioPushObject {

	private String richPushHtml;
	private String richPushStatus;

	public String getRichPushHtml() {
		return richPushHtml;
	}

	/**
	 * Sets the rich HTML page for the rich push message.
	 * 
	 * @param richPushHtml
	 *            Desired HTML page for the rich push notification to show.
	 * @return push object for setting chain calls.
	 */
	public ObsalioRichPushObject setRichPushHtml(String richPushHtml) {
		this.richPushHtml = richPushHtml;
		return this;
	}

	/**
	 * 
	 * Returns the push status.
	 * 
	 * @return {@link RichPushStatus#READ }, {@link RichPushStatus#UNREAD },
	 *         {@link RichPushStatus#DELETED }
	 */
	public String getRichPushStatus() {
		return richPushStatus;
	}

	/**
	 * @see RichPushStatus
	 */
	void setRichPushStatus(String richPushStatus) {
		this.richPushStatus = richPushStatus;
	}

	/**
	 * Constants for rich push status.
	 * <ul>
	 * <li>{@link #READ}
	 * <li>{@link #UNREAD}
	 * <li>{@link #DELETED}
	 * </ul>
	 */
	public static class RichPushStatus {
		/**
		 * Status which indicates the push is read.
		 */
		public static final String READ = "READ";
		/**
		 * Status which indicates the push is unread.
		 */
		public static final String UNREAD = "NEW";
		/**
		 * Status which indicates the push is deleted.
		 */
		public static final String DELETED = "DELETED";
	}

	/**
	 * Creates a runnable to run related operations on the webview. Runs the created process on the {@link Activity} of the given webview.
	 * 
	 * @param pushWebView WebView instance that will contain the rich push HTML content.
	 */
	public void show(final WebView pushWebView) {
		JSONObject userJson = new JSONObject();

		try {

			ObsalioUser currentUser = ObsalioUser.getCurrentUser();
			if (currentUser != null) {
				userJson.put("name", currentUser.getName());
				userJson.put("surname", currentUser.getSurname());
			}

			final String id = getNotificationId();
			final String user = userJson.toString();
			Activity activity = ((Activity) pushWebView.getContext());

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					final String jScript = "javascript:try{getClientParams(" + user + ");}catch(e){}";

					pushWebView.getSettings().setJavaScriptEnabled(true);
					pushWebView.loadDataWithBaseURL("", richPushHtml, "text/html", "UTF-8", "");
					pushWebView.addJavascriptInterface(new JavascriptEventHandler(id), "jsEventHandler");

					pushWebView.setWebChromeClient(new WebChromeClient() {

						@Override
						public boolean onConsoleMessage(ConsoleMessage cm) {
							Logging.warn("ObsalioRichPush", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
							return true;
						}
					});

					pushWebView.setWebViewClient(new WebViewClient() {

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(pushWebView, url);
							pushWebView.loadUrl(jScript);
						}
					});
				}
			});

		}
		catch (JSONException e) {
			Logging.error("ObsalioRichPush", "ObsalioUser can not be read!", e);
		}
		catch (ObsalioException e) {
			Logging.error("ObsalioRichPush", "ObsalioUser can not be read!", e);
		}
	}

}
