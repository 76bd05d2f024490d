package com.obsalio.mobile.twitter;

// SKELETON: to be written (issue 6)
public class TwitterError extends Exception {
	public TwitterError(String message) { super(message); }
}
