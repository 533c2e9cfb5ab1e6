package sdk.main.core;

/**
 * The SDK's clock.
 */
public class UtilsTime {
    public static long currentTimestampMs() {
        return System.currentTimeMillis();
    }

    /** A moment in time, as events carry it. */
    public static class Instant {
        public final long timestampMs;

        Instant(long timestampMs) {
            this.timestampMs = timestampMs;
        }

        static Instant getCurrentInstant() {
            return new Instant(currentTimestampMs());
        }
    }
}
