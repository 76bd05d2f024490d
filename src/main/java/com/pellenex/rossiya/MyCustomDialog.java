/*
 * Dialog that hosts a banner ad loaded through the Google Ads AdView, with an image that dismisses
 * it. Everything is set up in the constructor, so showing it is all a caller has to do.
 */
package com.pellenex.rossiya;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MyCustomDialog extends Dialog {

	ImageView close;

	public MyCustomDialog (Context context) {

		super(context);
		setTitle(context.getString(R.string.reklam));
		setContentView(R.layout.mydialog);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Background dim is set to 0.7, where 0 means no dimming and 1 means fully dark.
		lp.dimAmount = 0.7f;

		ImageView close = (ImageView) findViewById(R.id.closeAd);
		close.setOnClickListener(closeAdListener);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.adLayout);

		// The cast means the dialog has to be built with an Activity context, or construction
		// throws ClassCastException.
		AdView adv = new AdView((Activity) context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		ll.addView(adv); 

		// The request is empty, with no targeting, and the ad starts loading once the view is
		// attached.
		AdRequest ar = new AdRequest();
        adv.loadAd(ar);
	}

	View.OnClickListener closeAdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

}
