package com.obsalio.mobile;

import android.os.AsyncTask;

/**
 * This is a basic class which is implemented asyncron calls.
 *
 * @param <T> the generic type is related with inner callback's generic type.
 * @see ObsalioCallback
 * @see ObsalioInternalCallback
 */
abstract class BackgroundService<T> extends AsyncTask<Void, Void, Void> {

    private ObsalioCallback<T> obsalioCallback;
    private T result;
    private ObsalioException obsalioException;
    
    BackgroundService(ObsalioCallback<T> obsalioCallback) {
        this.obsalioCallback = obsalioCallback;
        this.obsalioException = null;
        this.result = null;
    }
    
    /**
     * Runs on AsyncTask's default executor. Per AsyncTask rules, one instance can execute only
     * once.
     */
    static void execute(BackgroundService<?> service) {
        service.execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Only ObsalioException is captured; other exceptions escape doInBackground. When run
            // throws, result stays null.
            result = run();
        } catch (ObsalioException e) {
            obsalioException = e;
        } 
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the main thread and delivers either the result or the captured exception.
        if (obsalioCallback != null)
            ObsalioInternalCallback.innerCallback(obsalioCallback, result, obsalioException);
    }
    
    public abstract T run() throws ObsalioException;
}
