package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;

import com.google.ads.AdView;

// SKELETON: to be written (issue 6)
public class MediaController {
	public MediaController(Context context, View anchor, AdView adView) {}
}
