package io.vov.vitamio;

import android.app.Activity;

// SKELETON: to be written (issue 6)
public class LibsChecker {
	public static boolean checkVitamioLibs(Activity activity) { return true; }
}
