package com.obsalio.facebook;

// SKELETON: to be written (issue 6)
public class DialogError extends Exception {
	public DialogError(String message) { super(message); }
}
