package com.obsalio.facebook;

// SKELETON: to be written (issue 6)
public class FacebookError extends RuntimeException {
	public FacebookError(String message) { super(message); }
}
