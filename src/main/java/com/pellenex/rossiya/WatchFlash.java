/*
 * Shows an HTML fragment passed in the intent extras inside a WebView, wrapped in a fixed black
 * page, while a screen wake lock is held. onCreate builds the page, the lock and a five-second
 * MyCounter, which shows MyCustomDialog when it finishes. onPause releases the lock and onResume
 * acquires it again. Pressing back, or choosing menu item 1, removes and destroys the WebView,
 * cancels the timer and releases the lock.
 */
package com.pellenex.rossiya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obsalio.mobile.ObsalioEvent;

import io.vov.utils.Log;

public class WatchFlash extends Activity {

	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	String flashtext;
	WebView webView;
	MyCounter myCounter;

	/**
	 * The full document loaded into the WebView is htmlPre + flashtext + htmlPost, a body with
	 * zero margin and a black background.
	 */
	String htmlPost = "</body></html>";
	String htmlPre = "<!DOCTYPE html><html lang=\"en\"><head>"
			+ "<meta charset=\"utf-8\">" + "</head>"
			+ "<body style='margin:0; pading:0; background-color: black;'>";
	/**
	 * Default base URL for loadDataWithBaseURL; the WebView resolves relative links in the
	 * fragment against it.
	 */
	String baseUrl = "fake://fake/fake";
	LinearLayout admoblayout;

	MyCustomDialog dialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.videowebview);
		Bundle extras = getIntent().getExtras();
		// With no extras, flashtext is "" and the activity closes. A bundle that lacks the key
		// gives null instead, and null does not equal "", so it takes the else branch.
		flashtext = extras != null ? extras.getString("flashtext") : "";
		String base = extras != null ? extras.getString("baseurl") : "";
		
		// keep the placeholder base URL unless one was passed in
		if (!Utility.isStringNull(base))
			baseUrl = base;
		// Empty content shows the channel error toast and closes the activity before any WebView
		// setup, lock or timer is created.
		if ("".equals(flashtext)) {
			uyari(getString(R.string.kanalHata));
			finish();
		} else {
			powerManager = (PowerManager) getApplicationContext()
					.getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "Watch TV");
			// Not counted, so the one release in onPause frees it after both acquires.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
			webView = (WebView) findViewById(R.id.webview);
			// When the page asks for a custom view, such as fullscreen video, the view is laid
			// over the WebView to fill it. This happens only on API 14 or later and only when the
			// view is a FrameLayout.
			webView.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public void onShowCustomView(View view, int requestedOrientation, android.webkit.WebChromeClient.CustomViewCallback callback)
	            {
	                // Calls the two-argument super method, so requestedOrientation is not passed
	                // on.
	                super.onShowCustomView(view, callback);

	                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) || !(view instanceof FrameLayout))
	                    return;

	                webView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	                webView.setVisibility(View.VISIBLE);
	            }

	        });
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setAllowFileAccess(true);
			// Uses a cached copy when one exists and goes to the network only on a cache miss.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webView.getSettings().setPluginsEnabled(true);
			// Sends a fixed desktop Chrome-on-Windows user-agent string in place of the WebView
			// default.
			webView.getSettings()
					.setUserAgentString(
							"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.63 Safari/535.7");
			webView.loadDataWithBaseURL(baseUrl, htmlPre
					+ flashtext + htmlPost, "text/html", "UTF-8", null);
			// 5000 ms in all with 1000 ms ticks. Only onFinish acts, so the dialog appears about
			// five seconds after the page starts loading.
			myCounter = new MyCounter(5000, 1000);
			myCounter.start();
			Toast.makeText(getApplicationContext(),
					getString(R.string.alertloadingtime), Toast.LENGTH_LONG)
					.show();
			// Created after the timer starts, but the timer reads dialog only in onFinish five
			// seconds later, when it is already set.
			dialog= new MyCustomDialog(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ObsalioEvent.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ObsalioEvent.onStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The same lock is acquired again in onResume, so it is held only while the activity is in
		// front.
		wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Detaches any custom view added in onShowCustomView before the WebView is destroyed. The
		// timer is cancelled so onFinish does not show the dialog after the activity has closed.
		webView.removeAllViews();
		webView.destroy();
		myCounter.cancel();
		wakeLock.release();
		finish();
	}

	public void uyari(String uyari) {
		Toast.makeText(getApplicationContext(), uyari, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		super.onCreateOptionsMenu(m);
		// Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
		m.add(0, 1, 0, getString(R.string.back));
		m.add(0, 2, 0, getString(R.string.fullscreen));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			onBackPressed();
			return true;
		case 2:
			// Fullscreen only shows an information toast; the layout does not change.
			Utility.toastAlert(this, Utility.ALERT_INFO,
					getString(R.string.tamekran));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public class MyCounter extends CountDownTimer {

		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Showing a dialog for an activity that is gone throws, so any Throwable is caught and
			// logged instead.
			try{
			dialog.show();
			} catch (Throwable th) {
				Log.e("RussianLiveTV","Ad cannot be shown. Activity is dead.", th);
		    }
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
