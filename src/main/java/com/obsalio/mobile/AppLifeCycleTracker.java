/*
 * Tracks foreground time per activity class and detects app open and close from activity start and
 * stop calls. onStart and onStop keep a running count of started activities. The first start
 * records and persists the open time and sends an app-opened event. A drop to zero calls
 * exitFromApp, which sends the close event with per-activity totals and drops the singleton.
 * killApp handles a shutdown without stops by charging time to the most recently opened activity.
 */
package com.obsalio.mobile;

import android.app.Activity;
import android.content.Context;

import com.obsalio.mobile.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This Class is singleton which track activities of app.
 * This class stores activities which open and remove, sum of time for a specified activity. 
 *
 */
class AppLifeCycleTracker {
    
    private final String OBSALIO_EVENT_SETTINGS = "ObsalioEvent";
    private final String APP_OPEN_TIME = "APP_OPEN_TIME";
    /**
     * Created lazily by getInstance and reset to null by exitFromApp, so the next session starts
     * with empty stats.
     */
    private static AppLifeCycleTracker TRACKER;
    private long appOpenTime = 0L;
    private Map<String, ActivityStats> timeInActivityMap;
    private int activityCount = 0;

    private AppLifeCycleTracker() {
        timeInActivityMap = new HashMap<String, ActivityStats>();        
    }

    protected static AppLifeCycleTracker getInstance() {
        if (TRACKER == null)
            TRACKER = new AppLifeCycleTracker();

        return TRACKER;
    }

    protected void onStart(Activity activity) {
        // Stats are keyed by simple class name, so activities with the same simple name in
        // different packages share one entry.
        String activityClassName = activity.getClass().getSimpleName();
        ActivityStats stats;

        if (timeInActivityMap.containsKey(activityClassName)) {
            stats = timeInActivityMap.get(activityClassName);
            stats.activityLastOpenTime = System.currentTimeMillis();
            timeInActivityMap.put(activityClassName, stats);
        } else {
            stats = new ActivityStats();
            stats.activityLastOpenTime = System.currentTimeMillis();
            stats.totalTimeInActivity = 0L;
            timeInActivityMap.put(activityClassName, stats);
        }

        // Example: A starts (1), B starts (2), A stops (1), B stops (0). Only the first start and
        // the final stop mark app open and close.
        activityCount++;

        if (activityCount == 1) {
            appOpenTime = System.currentTimeMillis();
            saveAppOpenTime(appOpenTime);
            ObsalioEvent.sendAppOpenedEvent();
        }
    }

    protected void onStop(Activity activity) {
        String activityClassName = activity.getClass().getSimpleName();
        ActivityStats stats;

        if (timeInActivityMap.containsKey(activityClassName)) {
            stats = timeInActivityMap.get(activityClassName);

            // An open time of 0 marks an activity that has already stopped, so a repeated stop
            // adds no time.
            if (stats.activityLastOpenTime != 0L) {
                long timeInActivity = System.currentTimeMillis()
                        - stats.activityLastOpenTime;
                stats.totalTimeInActivity += timeInActivity;
            }

            stats.activityLastOpenTime = 0L;
            timeInActivityMap.put(activityClassName, stats);
        }

        activityCount--;

        if (activityCount == 0)
            exitFromApp();
    }

    // this is called when app close by kill
    protected void killApp() {

        Set<String> keySet = timeInActivityMap.keySet();

        long latestOpenActivityTime = 0L;
        String lastOpenedActivity = "";

        // Picks the entry with the largest non-zero open time. Example: A stopped (0) and B opened
        // at 5000 selects B, whose elapsed time is then added. If every entry is stopped, no close
        // event is sent.
        for (String activity : keySet)
            if (timeInActivityMap.get(activity).activityLastOpenTime > latestOpenActivityTime) {
                latestOpenActivityTime = timeInActivityMap.get(activity).activityLastOpenTime;
                lastOpenedActivity = activity;
            }

        if (StringUtils.isNotBlank(lastOpenedActivity)) {
            ActivityStats stats = timeInActivityMap.get(lastOpenedActivity);
            long timeInActivity = System.currentTimeMillis()
                    - stats.activityLastOpenTime;
            stats.totalTimeInActivity += timeInActivity;
            exitFromApp();
        }
    }

    private void exitFromApp() {

        long appCloseTime = System.currentTimeMillis();

        // If this tracker never saw a start, it falls back to the non-zero value that
        // ObsalioEvent.getAppOpenTime reports.
        if (appOpenTime == 0) {
            long storedAppOpenTime = ObsalioEvent.getAppOpenTime();

            if (storedAppOpenTime != 0)
                appOpenTime = storedAppOpenTime;
        }

        // Persists 0 as the open time before the close event is dispatched.
        saveAppOpenTime(0L);

        // dispatch app close event
        ObsalioEvent.sendAppClosedEventInternal(appOpenTime, appCloseTime,
                timeInActivityMap);

        TRACKER = null;
    }

    private void saveAppOpenTime(long appOpenTime) {

        ObsalioLocalSession.getInstance(getContext()).put(OBSALIO_EVENT_SETTINGS, APP_OPEN_TIME, appOpenTime);
    }

    private Context getContext() {
        return Obsalio.getContext();
    }

    class ActivityStats {
        /**
         * Boxed Longs that onStart sets for each new entry. An activityLastOpenTime of 0 marks an
         * activity that is not running.
         */
        Long activityLastOpenTime;
        Long totalTimeInActivity;
    }
}
