/*
 * Starts WatchTV with a stream URL and WatchFlash with page text, then checks what each plays or
 * loads, the toasts they show, and that the wake lock (and for WatchTV the Wi-Fi lock) is held
 * only while the screen is in front. Back, a playback error or an empty address finishes the
 * screen and releases the locks. The ad dialog is timed by posts on the paused main looper, so
 * idle(seconds) moves the clock second by second to show when it appears, and that a finished
 * screen never shows it.
 */
package com.pellenex.rossiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A9 and A10: WatchTV plays a stream, WatchFlash a web broadcast, each with its ad dialog.
 */
@RunWith(AppTestRunner.class)
public class WatchTest {

	/**
	 * Nothing is served here; the shadow VideoView only records the address.
	 */
	private static final String STREAM = "http://localhost:8280/live/first.m3u8";

	private static <T extends Activity> ActivityController<T> watch(Class<T> activity, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		// Extras come in name, value pairs; an odd count would read past the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(activity, intent);
	}

	private static void idle(int seconds) {
		// idleFor advances the paused looper's clock, so posts delayed up to that time run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean adShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The ad counts as shown only if the latest dialog is a showing MyCustomDialog whose
		// adLayout holds an AdView as its first child.
		return dialog instanceof MyCustomDialog && dialog.isShowing()
				&& ((ViewGroup) dialog.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView;
	}

	/** The text of the last toast, a plain one or toastAlert's. */
	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// toastAlert's toast has a custom view with toast_text; a plain toast has no such child,
		// so its text is read instead.
		View alert = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_text);
		return alert == null ? ShadowToast.getTextOfLatestToast() : ((TextView) alert).getText().toString();
	}

	private static int wifiLocks() {
		return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
	}

	@Test
	public void watchTvPlaysTheStreamHoldsLocksAndShowsTheAdAfterSevenSeconds() {
		ActivityController<WatchTV> screen = watch(WatchTV.class, "url", STREAM).setup();
		WatchTV tv = screen.get();
		VideoView video = (VideoView) tv.findViewById(R.id.surface_view);
		ShadowVideoView player = shadowOf(video);
		assertEquals(STREAM, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// VideoView keeps its controller in a private field, so reflection is the only way to
		// check it was set.
		assertTrue(ReflectionHelpers.getField(video, "mMediaController") instanceof MediaController);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, wifiLocks());
		assertEquals(tv.getString(R.string.alertloadingtime), toast());
		// Left for another screen (Home), the locks go; back in front, they return.
		screen.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, wifiLocks());
		screen.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, wifiLocks());

		// Six seconds after setup no ad shows; the seventh brings it, since pausing and resuming
		// did not move the clock.
		idle(6);
		assertFalse(adShown());
		idle(1);
		assertTrue(adShown());
	}

	@Test
	public void watchTvBackStopsPlayingAndReleasesTheLocks() {
		WatchTV tv = watch(WatchTV.class, "url", STREAM).setup().get();
		// Menu item 1 is the back action.
		tv.onOptionsItemSelected(new RoboMenuItem(1));

		assertTrue(tv.isFinishing());
		assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) tv.findViewById(R.id.surface_view)).getCurrentVideoState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, wifiLocks());
		// Past the seven-second mark no dialog appears: a finished screen never shows its ad.
		idle(7);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void watchTvPlaybackErrorToastsAndFinishes() {
		WatchTV tv = watch(WatchTV.class, "url", STREAM).setup().get();
		// Calls the listener the activity registered, as a playback failure would.
		shadowOf((VideoView) tv.findViewById(R.id.surface_view)).getOnErrorListener().onError(new android.media.MediaPlayer(), 1, 0);

		assertEquals(tv.getString(R.string.alerterror), toast());
		assertTrue(tv.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, wifiLocks());
		idle(7);
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** An activity that finishes in onCreate goes no further, so only create runs. */
	@Test
	public void emptyAddressOrPageToastsKanalHataAndFinishes() {
		// create() alone, since the screen finishes there and the later lifecycle steps would run
		// on a finishing activity.
		WatchTV tv = watch(WatchTV.class, "url", "").create().get();
		assertTrue(tv.isFinishing());
		assertEquals(tv.getString(R.string.kanalHata), toast());

		// Cleared so the next check cannot read WatchTV's toast.
		ShadowToast.reset();
		WatchFlash flash = watch(WatchFlash.class, "flashtext", "").create().get();
		assertTrue(flash.isFinishing());
		assertEquals(flash.getString(R.string.kanalHata), toast());
		// WatchFlash finishes before building its WebView.
		assertNull(flash.webView);
	}

	@Test
	public void watchFlashLoadsThePageWithItsBaseUrlAndShowsTheAdAfterFiveSeconds() {
		String embed = "<embed src=\"player.swf?channel=first\"></embed>";
		ActivityController<WatchFlash> screen = watch(WatchFlash.class, "flashtext", embed, "baseurl", "http://localhost:8280/player/").setup();
		WatchFlash flash = screen.get();
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL load = shadowOf(flash.webView).getLastLoadDataWithBaseURL();
		assertEquals("http://localhost:8280/player/", load.baseUrl);
		assertEquals("text/html", load.mimeType);
		// The page text is wrapped into a whole HTML document whose body ends with the embed.
		assertTrue(load.data.startsWith("<!DOCTYPE html>") && load.data.contains("black;'>" + embed + "</body></html>"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The web broadcast's ad comes after five seconds, not seven.
		idle(4);
		assertFalse(adShown());
		idle(1);
		assertTrue(adShown());
	}

	@Test
	public void watchFlashMenuFullScreenToastsAndBackFinishes() {
		WatchFlash flash = watch(WatchFlash.class, "flashtext", "<iframe src=\"/live\"></iframe>").setup().get();
		// Without a baseurl extra the page loads with this fixed base.
		assertEquals("fake://fake/fake", shadowOf(flash.webView).getLastLoadDataWithBaseURL().baseUrl);

		// Item 2 only shows the full-screen hint and reports the item handled; the screen stays
		// open.
		assertTrue(flash.onOptionsItemSelected(new RoboMenuItem(2)));
		assertEquals(flash.getString(R.string.tamekran), toast());
		assertFalse(flash.isFinishing());

		flash.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(flash.isFinishing());
		// Back destroys the WebView as well as finishing the screen.
		assertTrue(shadowOf(flash.webView).wasDestroyCalled());
		idle(5);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
