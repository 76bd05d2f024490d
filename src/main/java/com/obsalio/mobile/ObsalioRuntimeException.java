/*
 * Unchecked exception carrying a message, a cause, or both, so callers need not declare or catch
 * it.
 */
package com.obsalio.mobile;

public class ObsalioRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1594536436703105620L;

	public ObsalioRuntimeException(String msg, Throwable e) {
		super(msg, e);
	}

	public ObsalioRuntimeException(String msg) {
		super(msg);
	}
	
	public ObsalioRuntimeException(Throwable e) {
		super(e);
	}

}
