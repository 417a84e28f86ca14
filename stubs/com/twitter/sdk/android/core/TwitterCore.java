// Stand-in for Twitter Kit's core (Twitter Kit is a sign-in service: stand-in): no session until a test signs one in.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();
    private final SessionManager sessionManager = new SessionManager();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public static class SessionManager {
        private TwitterSession active;

        public TwitterSession getActiveSession() {
            return active;
        }

        /** For tests only: signs a Twitter user in. */
        public void setActiveSession(TwitterSession session) {
            active = session;
        }

        public void clearActiveSession() {
            active = null;
        }
    }
}
