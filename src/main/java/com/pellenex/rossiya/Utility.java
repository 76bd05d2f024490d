package com.pellenex.rossiya;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Small helpers shared by the activities.
 */
public class Utility {

	/**
	 * Alert types for toastAlert; each is the icon its toast shows.
	 */
	public static final int ALERT_INFO = R.drawable.alert_info;
	public static final int ALERT_ERROR = R.drawable.alert_error;

	public static boolean isStringNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Shows a long toast of toast_layout with the alert type's icon beside the text.
	 */
	public static void toastAlert(Activity activity, int type, String text) {
		View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
		((ImageView) layout.findViewById(R.id.toast_image)).setImageResource(type);
		((TextView) layout.findViewById(R.id.toast_text)).setText(text);
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
