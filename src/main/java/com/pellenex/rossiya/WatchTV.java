/*
 * Plays a stream URL from the intent extras in a Vitamio VideoView, whose media controller is
 * given an AdMob banner. onCreate first checks the Vitamio libraries, and then initialize builds
 * the player, the ad, a seven-second MyCounter, a screen wake lock and a full Wi-Fi lock.
 * endActivity releases both locks on pause, back or a playback error, and onResume acquires them
 * again. When playback completes, initMVideoView loads the same URL again.
 */
package com.pellenex.rossiya;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obsalio.mobile.ObsalioEvent;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class WatchTV extends Activity implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {

	private com.google.ads.AdView adView;
	private VideoView mVideoView;
	private String url;
	private View layoutView;
	private MediaController mediaController;
	private MyCounter myCounter;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// If the libraries are not ready, onCreate returns before any setup and wakeLock stays
		// null; the null checks in onPause and onResume cover this case.
		if (!LibsChecker.checkVitamioLibs(this))
			return;

		setContentView(R.layout.videoview);
		layoutView = findViewById(R.id.layoutView);
		Bundle extras = getIntent().getExtras();
		// Missing extras give "" and the activity closes; a bundle that lacks the key gives null,
		// which passes the empty check.
		url = extras != null ? extras.getString("url") : "";

		if ("".equals(url)) {
			uyari(getString(R.string.kanalHata));
			finish();
		} else {
			initialize();
			Toast.makeText(getApplicationContext(),
					getString(R.string.alertloadingtime), Toast.LENGTH_LONG)
					.show();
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

	/** The locks are held only while the screen is in front. */
	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null)
			endActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The isHeld checks keep calls balanced, because these locks are reference counted by
		// default and two acquires would need two releases.
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
		if (wifiLock != null && !wifiLock.isHeld())
			wifiLock.acquire();
	}

	private void initialize() {
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		// The banner goes to the MediaController constructor together with the layout view instead
		// of being added to the layout here.
		adView = new com.google.ads.AdView(this, com.google.ads.AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		adView.loadAd(new com.google.ads.AdRequest());
		mediaController = new MediaController(getApplicationContext(),
				layoutView, adView);
		initMVideoView();
		// 7000 ms with 1000 ms ticks, so onFinish creates and shows a dialog about seven seconds
		// after setup.
		myCounter = new MyCounter(7000, 1000);
		myCounter.start();
		powerManager = (PowerManager) getApplicationContext().getSystemService(
				POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "Watch TV");
		if (!wakeLock.isHeld())
			wakeLock.acquire();
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the Wi-Fi radio active for as long as the lock is held.
		wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"MyWifiLock");
		if (!wifiLock.isHeld())
			wifiLock.acquire();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		myCounter.cancel();
		mVideoView.stopPlayback();
		finish();
		// The locks are freed here, and the later onPause finds them already released, which the
		// isHeld checks in endActivity allow.
		endActivity();
	}

	/**
	 * Releases each lock only if it is held, so back or an error followed by onPause can call this
	 * more than once without an unbalanced release.
	 */
	private void endActivity() {
		if (wifiLock.isHeld())
			wifiLock.release();
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	public void uyari(String uyari) {
		Toast.makeText(getApplicationContext(), uyari, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// Starts playback as soon as the stream is prepared.
		mediaplayer.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Cancels the timer so no dialog follows the error, then shows a toast, frees the locks
		// and closes. Returning true marks the error as handled.
		myCounter.cancel();
		Utility.toastAlert(this, Utility.ALERT_ERROR,
				getString(R.string.alerterror));
		endActivity();
		finish();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		super.onCreateOptionsMenu(m);
		m.add(0, 1, 0, getString(R.string.back));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// restart the stream when it ends
		initMVideoView();
	}

	/**
	 * Points the VideoView at url and registers this activity for error, prepared, completion and
	 * buffering events. It runs once from initialize and again after each completion.
	 */
	private void initMVideoView() {
		mVideoView.setVideoURI(Uri.parse(url));
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setVideoQuality(-16);
		mVideoView.setOnBufferingUpdateListener(this);
		mVideoView.requestFocus();
		mVideoView.setMediaController(mediaController);
		mVideoView.bringToFront();
		mVideoView.start();
	}

	public class MyCounter extends CountDownTimer {
		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Builds a new dialog on each finish, unlike WatchFlash, which reuses the one made in
			// onCreate.
			MyCustomDialog dialog = new MyCustomDialog(WatchTV.this);
			try{
			// Any Throwable from show, such as when the activity has already finished, is caught
			// and logged.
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
