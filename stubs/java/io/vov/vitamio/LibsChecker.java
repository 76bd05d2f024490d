/*
 * Stand-in for the video library's native-library check (io.vov, not available here): the
 * stand-in player is Android's own, so its libraries are always there.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity activity) {
		return true;
	}
}
