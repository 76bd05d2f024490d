/*
 * Stand-in for Twitter sign-in's error (not available here).
 */
package com.obsalio.mobile.twitter;

public class TwitterError extends Exception {

	public TwitterError(String message) {
		super(message);
	}
}
