/*
 * Stand-in for the video library's media controller (io.vov, not available here): Android's own
 * MediaController, anchored to the given view, with the ad view under its controls.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdView;

public class MediaController extends android.widget.MediaController {

	private final AdView adView;

	public MediaController(Context context, View anchor, AdView adView) {
		super(context);
		this.adView = adView;
		setAnchorView(anchor);
	}

	/** The controls, and the ad view under them; built again each time the anchor is set. */
	@Override
	protected View makeControllerView() {
		View controls = super.makeControllerView();
		if (adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(controls);
		layout.addView(adView);
		return layout;
	}
}
