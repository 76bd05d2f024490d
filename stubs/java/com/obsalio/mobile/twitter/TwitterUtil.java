/*
 * Stand-in for Twitter sign-in's helpers (not available here): clearing the cookies its sign-in
 * web page would have left.
 */
package com.obsalio.mobile.twitter;

import android.content.Context;
import android.webkit.CookieManager;

public class TwitterUtil {

	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
