/*
 * Runs as a JUnit method only so the runner's sandbox and stub servers are up; it checks nothing
 * and fails only if Waits.until times out after 15 seconds. The output is the printed grid and a
 * PNG in which showing dialogs are drawn over the activity's window.
 */
package com.pellenex.rossiya;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's launch command. Starts ChannelActivity as Android would (Robolectric
 * is the host) against the running stub server, waits for the channel list, prints the grid's
 * channel names and writes what the screen shows to target/launch.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.channelGrid);
		View retry = activity.findViewById(R.id.retryButton);
		// Either outcome ends the wait: an adapter means the list loaded, a visible retry button
		// means it failed.
		Waits.until("the channel list", () -> grid.getAdapter() != null || retry.getVisibility() == View.VISIBLE);
		// On a failed load the grid has no adapter, so the count is 0 and no names print.
		int count = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
		System.out.println("Channel grid (" + count + "):");
		for (int i = 0; i < count; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			System.out.println("  " + ((TextView) cell.findViewById(R.id.itemChName)).getText());
		}
		if (retry.getVisibility() == View.VISIBLE) {
			System.out.println("The list did not load: the retry button shows.");
		}

		View screen = activity.getWindow().getDecorView();
		// The decor view was laid out by setup at the screen size the qualifiers set.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Dialogs have their own windows, which the activity's decor view does not draw, so each
		// showing one is drawn on top.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View top = dialog.getWindow().getDecorView();
				canvas.save();
				// Centres the dialog: a 300-pixel-wide dialog on a 480-pixel screen is shifted
				// right by 90.
				canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
				top.draw(canvas);
				// Undoes the shift so the next dialog is centred from the origin again.
				canvas.restore();
				System.out.println("A dialog shows over it: " + dialog.getClass().getSimpleName());
			}
		}
		// The launch.png system property overrides the output path.
		String out = System.getProperty("launch.png", "target/launch.png");
		try (FileOutputStream file = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Screen written to " + out);
	}
}
