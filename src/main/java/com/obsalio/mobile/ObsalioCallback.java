package com.obsalio.mobile;

/**
 * The {@link ObsalioCallback} is used for getting the service response from
 * Obsalio Service or after processing the response asynchronously.
 * 
 * @param <T>
 *            that type of object is the result of the service.
 */
public abstract class ObsalioCallback<T> {

  /**
   * This abstract method must be implemented by the user if for any reason
   * response of the service is needed. This method is called on the mobile
   * application main thread if provided callback is last parameter of a
   * service call. If the callback is not last parameter of a service call,
   * then the callback will be called on that generated thread.
   * 
   * @param result
   *        if response is successfully parsed into an object, then user
   *        receives that object else null object.
   */
  public abstract void onSuccess(T result);

  /**
   * This method is called if an error occurs or a exception is thrown during
   * service call.
   * 
   * @param exception
   *        the exception occurred during service call.
   * @see ObsalioException
   */
  public abstract void onFail(ObsalioException exception);
}
