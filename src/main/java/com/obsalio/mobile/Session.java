/*
 * Supplies a session id kept in local session settings, reusing the stored id while calls stay
 * under five minutes apart and otherwise forming a new one from the installation ID and the
 * current time; endSession clears those settings.
 */
package com.obsalio.mobile;

/**
 * Holds session info.
 */
class Session {
    private static final String SESSION_SETTINGS = "sessionSetting";
    private static final String SESSION_ID = "sessionId";
    private static final String SESSION_ID_LAST_USED = "lastUseTime";

    protected static String getSessionId() {
        ObsalioLocalSession nls = ObsalioLocalSession.getInstance(Obsalio.getContext());
        // With no stored time the default 0 fails the window check, so the first call always makes
        // a new id.
        long idLastUseTime = nls.getLong(SESSION_SETTINGS, SESSION_ID_LAST_USED, 0L);

        // a stored session id is reused only if it was used within the last five minutes
        final long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
        String sessionId = null;
        if (fiveMinutesAgo <= idLastUseTime) {
            sessionId = nls.getString(SESSION_SETTINGS, SESSION_ID, null);
        }
        if (sessionId == null) {
            String iid = Obsalio.getInstallationID();
            long time = System.currentTimeMillis();
            // Example: installation ID "abc" at time 1000 gives "abc.1000".
            sessionId = iid + "." + time;
        }
        nls.put(SESSION_SETTINGS, SESSION_ID, sessionId);
        // Every call refreshes the last-use time, so the window slides and one id lasts as long as
        // calls keep coming within five minutes.
        nls.put(SESSION_SETTINGS, SESSION_ID_LAST_USED, System.currentTimeMillis());
        return sessionId;
    }

    protected static void endSession() {
        ObsalioLocalSession nls = ObsalioLocalSession.getInstance(Obsalio.getContext());
        // Removes both the id and its last-use time, so the next getSessionId call builds a new
        // id.
        nls.clearAttributes(SESSION_SETTINGS);
    }
}
