/*
 * Stand-in for Firebase remote config settings: only the minimum fetch interval (seconds).
 */
package settings;

public class ConfigSettings {
    public final long minimumFetchInterval;

    private ConfigSettings(long minimumFetchInterval) {
        this.minimumFetchInterval = minimumFetchInterval;
    }

    public static class Builder {
        private long minimumFetchInterval;

        public Builder setMinimumFetchInterval(long seconds) {
            minimumFetchInterval = seconds;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(minimumFetchInterval);
        }
    }
}
