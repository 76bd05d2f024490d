/*
 * Stand-in for Facebook sign-in's error (not available here).
 */
package com.obsalio.facebook;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
