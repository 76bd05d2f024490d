package com.google.ads;

import android.app.Activity;
import android.view.View;

// SKELETON: to be written (issue 6)
public class AdView extends View {
	public AdView(Activity activity, AdSize size, String adUnitId) { super(activity); }
	public void loadAd(AdRequest request) {}
}
