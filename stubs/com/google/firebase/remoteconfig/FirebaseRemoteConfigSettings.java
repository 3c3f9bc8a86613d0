/*
 * Stand-in for Firebase remote config settings: only the minimum fetch interval (seconds).
 */
package com.google.firebase.remoteconfig;

/**
 * Carries the minimum fetch interval, 0 unless set, unlike Firebase's twelve-hour default.
 */
public class FirebaseRemoteConfigSettings {
    public final long minimumFetchInterval;

    private FirebaseRemoteConfigSettings(long minimumFetchInterval) {
        this.minimumFetchInterval = minimumFetchInterval;
    }

    public static class Builder {
        private long minimumFetchInterval;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchInterval = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchInterval);
        }
    }
}
