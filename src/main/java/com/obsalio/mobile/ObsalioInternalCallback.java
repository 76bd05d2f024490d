package com.obsalio.mobile;

/**
 * Hands a background result to the caller's callback.
 */
class ObsalioInternalCallback {

	static <T> void innerCallback(ObsalioCallback<T> callback, T result, ObsalioException exception) {
		if (exception != null) {
			callback.onFail(exception);
		} else {
			callback.onSuccess(result);
		}
	}
}
