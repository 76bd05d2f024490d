/*
 * Drives ChannelActivity against the stub channel server through the licence, loading the grid
 * from the server or from what an earlier load stored, retrying, the update and announcement
 * dialogs, taps that start the player screens, the alternatives list, favorites and push extras.
 * Every test starts from the statics a new process has, and tests call restart themselves to mimic
 * a relaunch; what the app stored outside those statics survives it. Screens come from open, which
 * destroys the previous screen, accepts the licence and waits for the load. Waiting goes through
 * Waits.until, which idles the paused main looper while AsyncTask threads run.
 */
package com.pellenex.rossiya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChannelList;
import stubserver.StubServer;

/**
 * ChannelActivity started as Android starts it, against the channel list of stubs/server.
 */
@RunWith(AppTestRunner.class)
public class ChannelActivityTest {

	/**
	 * The stub's default list in grid order; names(a) is compared against it.
	 */
	static final List<String> NAMES = Arrays.asList("RT", "Perviy Kanal", "Rossiya 1", "NTV");
	/**
	 * The app's own market page: the update button, the announcement's neutral button and a push
	 * without a link all open it.
	 */
	static final String MARKET = "market://details?id=com.pellenex.rossiya";

	/** The screen that open started last. */
	static ActivityController<ChannelActivity> shown;

	/** The statics a new process starts with. */
	@Before
	public void restart() {
		// ChannelActivity keeps these lists in statics that outlive a screen in one JVM, so a
		// leftover would feed the next test's grid.
		ChannelActivity.favChNameList = new ArrayList<String>();
		ChannelActivity.channelMapList = new HashMap<String, List<Channel>>();
		// Cleared so the announcement and version message can only come back from the next load.
		Session.ANNOUNCEMENT = null;
		Session.versionMessage = null;
		// Puts the stub back on its normal list after a test served its own body.
		ChannelList.serve(null);
	}

	/** A screen left by this test is not closed by the next test's first open. */
	@After
	public void forgetShown() {
		// The field is static and outlives the test instance, so it has to be cleared here.
		shown = null;
	}

	@Test
	public void licenceRejectedThenAccepted() {
		// Built directly rather than through open, so the licence is still showing and can be
		// declined.
		ChannelActivity a = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		AlertDialog licence = dialog("Terms of use");
		assertFalse(shadowOf(licence).isCancelable());
		assertTrue(shadowOf(licence).getMessage().toString().contains("© Pellenex"));
		press(licence, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		// Waits for the load the first start began, so it does not end during the next open.
		loaded();
		restart();
		open(null);
		AlertDialog accepted = dialog("Terms of use");
		// Declining stored nothing, so the next start asks again with a new dialog.
		assertNotSame(licence, accepted);
		restart();
		open(null);
		// Once accepted, no new licence shows after a relaunch: the latest dialog with that title
		// is still the accepted one.
		assertSame(accepted, dialog("Terms of use"));
	}

	@Test
	public void gridFromServerThenFromDatabase() throws Exception {
		ChannelActivity a = open(null);
		// A progress dialog showed, so this first load went to the server.
		assertNotNull(progress());
		assertEquals(NAMES, names(a));
		assertEquals("Have fun!", ShadowToast.getTextOfLatestToast());
		// RT has its own logo, while the second channel falls back to the generic TV drawable.
		assertEquals(R.drawable.rt, logo(a, 0));
		assertEquals(R.drawable.tv, logo(a, 1));
		restart();
		// The server is down only around open, so this load has to use the stored list; finally
		// brings it back even if open fails, so later tests still have a server.
		StubServer.stop();
		try {
			a = open(null);
		} finally {
			StubServer.start();
		}
		assertEquals(NAMES, names(a));
		// The announcement is restored from the stored copy as well.
		assertEquals("New channels are on the way.", Session.ANNOUNCEMENT);
	}

	@Test
	public void retryAfterServerDownEmptyListAndCancel() throws Exception {
		// With the server down the first load fails, which is what shows the retry button.
		StubServer.stop();
		ChannelActivity a;
		try {
			a = open(null);
		} finally {
			StubServer.start();
		}
		View retry = a.findViewById(R.id.retryButton);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		// The click hides the button at once, before the load ends.
		assertEquals(View.GONE, retry.getVisibility());
		loaded();
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(NAMES, names(a));
		// An empty list shows as a failure, though a list is stored by now.
		ChannelList.serve("{\"channels\": [], \"version\": {}, \"announcement\": \"\"}");
		retry.performClick();
		loaded();
		assertEquals(View.VISIBLE, retry.getVisibility());
		ChannelList.serve(null);
		// A third load that is cancelled through its progress dialog; the idle delivers the cancel
		// to its listener.
		retry.performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The cancelled task's thread may still be running; waiting until the AsyncTask pool is
		// idle keeps it from finishing inside the next test.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Waits.until("the cancelled load", () -> pool.getActiveCount() == 0);
	}

	@Test
	public void updateDialogElseAnnouncement() throws Exception {
		// Serves a newer version than the app's; this needs the stub's list to contain that exact
		// text, or nothing is replaced.
		ChannelList.serve(ChannelList.list().replace("\"version\": \"1.0\"", "\"version\": \"2.0\""));
		ChannelActivity a = open(null);
		AlertDialog update = dialog("Russia Live TV v2.0 is available");
		assertEquals("Version 2.0 is available. Please update.", shadowOf(update).getMessage().toString());
		// While an update is offered, the announcement dialog is not shown.
		assertNull(dialog("Russia Live TV"));
		press(update, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MARKET, shadowOf(a).getNextStartedActivity().getDataString());
		// restart serves the default version again, so this open shows the announcement instead.
		restart();
		a = open(null);
		AlertDialog news = dialog("Russia Live TV");
		assertEquals("New channels are on the way.", shadowOf(news).getMessage().toString());
		press(news, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(MARKET, shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void tapPlaysStreamOrWebBroadcast() {
		ChannelActivity a = open(null);
		// Position 0 is a stream: the tap starts WatchTV with the stream's URL; the null view is
		// never read by the click handler here.
		grid(a).performItemClick(null, 0, 0);
		Intent tv = shadowOf(a).getNextStartedActivity();
		assertEquals(WatchTV.class.getName(), tv.getComponent().getClassName());
		assertEquals("http://localhost:8280/live/rt.m3u8", tv.getStringExtra("url"));
		// Position 2 is a web broadcast, so WatchFlash gets the page text and its base URL.
		grid(a).performItemClick(null, 2, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WatchFlash.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("flashtext").contains("player/rossiya1.html"));
		assertEquals("http://localhost:8280/", web.getStringExtra("baseurl"));
	}

	@Test
	public void alternativesListThenTvList() {
		ChannelActivity a = open(null);
		// The second channel has two broadcasts, so the tap opens a dialog listing them rather
		// than playing one.
		grid(a).performItemClick(null, 1, 0);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.alternative_list);
		View stream = list.getAdapter().getView(0, null, list), web = list.getAdapter().getView(1, null, list);
		assertEquals("Perviy Kanal - 1", ((TextView) stream.findViewById(R.id.alternative_channel_name)).getText().toString());
		// Only a web broadcast row gets a background on flash_or_not.
		assertNull(stream.findViewById(R.id.flash_or_not).getBackground());
		assertNotNull(web.findViewById(R.id.flash_or_not).getBackground());
		web.performClick();
		assertEquals(WatchFlash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// With the TV feature set, the same tap shows a plain AlertDialog item list instead.
		shadowOf(a.getPackageManager()).setSystemFeature("com.google.android.tv", true);
		grid(a).performItemClick(null, 1, 0);
		AlertDialog tvList = (AlertDialog) ShadowDialog.getLatestDialog();
		assertArrayEquals(new CharSequence[] { "Perviy Kanal - 1", "Perviy Kanal - 2" }, shadowOf(tvList).getItems());
		shadowOf(tvList).clickOnItem(0);
		assertEquals("http://localhost:8280/live/perviy.m3u8", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void favoritesAcrossRestartAndFavoritesView() {
		ChannelActivity a = open(null);
		View star = a.findViewById(R.id.favorite), retry = a.findViewById(R.id.retryButton);
		// The star switches to the favorites view; with none stored the grid is empty and the
		// retry button doubles as the hint.
		star.performClick();
		assertEquals(0, grid(a).getAdapter().getCount());
		assertEquals("No favorite channel yet. Long press a channel to add it.", ((TextView) retry).getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());
		// Back leaves the favorites view first and hides the hint.
		a.onBackPressed();
		assertEquals(View.GONE, retry.getVisibility());
		longPress(a, 3);
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		// Reads a drawn child rather than a fresh adapter view, so the full star shows the grid
		// was redrawn after the press.
		View cell = grid(a).getChildAt(3);
		assertEquals(R.drawable.germany_star_full_small, shadowOf(cell.findViewById(R.id.itemFavorite).getBackground()).getCreatedFromResId());
		longPress(a, 0);
		// restart empties the static favorites, so the two added here must come back from storage
		// on the next open.
		restart();
		a = open(null);
		// Favorites whose channels the server no longer lists are dropped, neighbours too.
		ChannelActivity.favChNameList.addAll(0, Arrays.asList("Gone 1", "Gone 2"));
		a.findViewById(R.id.favorite).performClick();
		// Favorites show in the order they were added: NTV first, then RT.
		assertEquals(Arrays.asList("NTV", "RT"), names(a));
		longPress(a, 0);
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("RT"), names(a));
		// The first back returns from favorites to the full grid without finishing; only the
		// second back finishes.
		a.onBackPressed();
		assertEquals(NAMES, names(a));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// Recreated while the favorites view showed, the screen shows the full grid, and a tap plays the cell it shows.
		open(null).findViewById(R.id.favorite).performClick();
		ChannelActivity again = open(null);
		// Position 3 of the full grid is NTV, so the new screen shows the full grid, not the
		// favorites.
		grid(again).performItemClick(null, 3, 0);
		assertEquals("http://localhost:8280/live/ntv.m3u8", shadowOf(again).getNextStartedActivity().getStringExtra("url"));
		// A cell drawn on a recycled placeholder, left by a name without broadcasts.
		ChannelAdapter adapter = new ChannelAdapter(again, new ArrayList<String>(Arrays.asList("Gone", "RT")));
		View placeholder = adapter.getView(0, null, grid(again));
		// On the second call position 0 yields RT, and the recycled placeholder still receives a
		// full cell with its name.
		assertEquals("RT", ((TextView) adapter.getView(0, placeholder, grid(again)).findViewById(R.id.itemChName)).getText().toString());
	}

	@Test
	public void pushExtrasOpenMarketLink() {
		// An update push with a link opens that link with ACTION_VIEW as the screen starts.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("update", "true").putExtra("marketLink", MARKET + "&from=push");
		Intent market = shadowOf(open(push)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MARKET + "&from=push", market.getDataString());
		// Without a link the app's own market page opens.
		push.removeExtra("marketLink");
		assertEquals(MARKET, shadowOf(open(push)).getNextStartedActivity().getDataString());
	}

	/**
	 * Starts the activity, presses Accept if the licence shows, and waits for the list's load. The
	 * screen opened before is destroyed first, so its grid is not drawn while the shared channel map
	 * is being refilled.
	 */
	static ChannelActivity open(Intent intent) {
		if (shown != null) {
			// Runs the lifecycle down to destroy so the old screen stops listening before the next
			// one refills the shared statics.
			shown.pause().stop().destroy();
		}
		shown = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
		ChannelActivity a = shown.get();
		AlertDialog licence = dialog("Terms of use");
		// The shown-dialog list keeps dismissed dialogs, so an old accepted licence is pressed
		// only if it is still showing.
		if (licence != null && licence.isShowing()) {
			press(licence, AlertDialog.BUTTON_POSITIVE);
		}
		loaded();
		return a;
	}

	/** Presses a dialog button; its click reaches the listener through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the listener and whatever it posts before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the latest load has ended (its progress dialog is gone). */
	static void loaded() {
		// Assumes a progress dialog has shown; the latest one shown is the one checked.
		Waits.until("the channel list", () -> !progress().isShowing());
	}

	static ProgressDialog progress() {
		ProgressDialog progress = null;
		// The loop keeps the last match, so the result is the most recent progress dialog, or null
		// if none showed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
		}
		return progress;
	}

	/** The latest shown AlertDialog with this title. */
	static AlertDialog dialog(String title) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Titles are compared as strings, and as the list also holds dismissed dialogs,
			// callers check isShowing where it matters.
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	static GridView grid(ChannelActivity a) {
		return a.findViewById(R.id.channelGrid);
	}

	static List<String> names(ChannelActivity a) {
		GridView grid = grid(a);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each view is built fresh with no convert view, so this reads the adapter's data
			// rather than what the grid has drawn.
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemChName)).getText().toString());
		}
		return names;
	}

	static int logo(ChannelActivity a, int position) {
		View cell = grid(a).getAdapter().getView(position, null, grid(a));
		// getCreatedFromResId returns the drawable resource the logo was loaded from.
		return shadowOf(((ImageView) cell.findViewById(R.id.itemChLogo)).getDrawable()).getCreatedFromResId();
	}

	static void longPress(ChannelActivity a, int position) {
		GridView grid = grid(a);
		// Idles first so the grid has laid out its children; before layout getChildAt returns
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		// Calls the grid's long-click listener directly with the drawn child at that position.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
	}
}
