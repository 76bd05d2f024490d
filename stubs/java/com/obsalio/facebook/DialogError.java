/*
 * Stand-in for Facebook sign-in's dialog error (not available here).
 */
package com.obsalio.facebook;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
