package unnamed;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Fixed time spans of the program, in milliseconds, and the conversions of the schedule times.
 */
public final class Durations {

    private Durations() {
    }

    /**
     * Holder of the interval enum.
     */
    public static final class Units {

        private Units() {
        }

        /**
         * The time spans used by the scheduler, the progress reports and the retention cutoff.
         */
        public enum Interval {
            /** A pause of the backups lasts twice this, one hour. */
            PAUSE_DURATION(30 * 60 * 1000L),
            /** Period of the scheduler's check whether a backup is due. */
            CHECK_INTERVAL(30 * 1000L),
            /** At most one progress event per this span; also the wait between UI batch checks. */
            UPDATE_INTERVAL(500L),
            /** 86,400,000 ms; the unit of the retention days. */
            ONE_DAY(24 * 60 * 60 * 1000L);

            private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm");

            private final long millis;

            Interval(long millis) {
                this.millis = millis;
            }

            public long toMillis() {
                return millis;
            }

            /**
             * Gives that wall-clock time of today, in local time, as epoch milliseconds. A time
             * already passed stays today; the caller adds ONE_DAY when it wants tomorrow.
             *
             * @param time a 24 h "HH:mm" time, for example "02:00" or "17:30"
             */
            public static long parseTime(String time) {
                return LocalDate.now().atTime(LocalTime.parse(time.trim(), TIME_FORMAT))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }

            /**
             * A readable form of a span for the logs, for example "1d 02h 05m 09s" or "4m 30s".
             */
            public static String formatDuration(long millis) {
                long seconds = millis / 1000;
                long days = seconds / 86_400;
                long hours = seconds / 3_600 % 24;
                long minutes = seconds / 60 % 60;
                long secs = seconds % 60;
                if (days > 0) {
                    return String.format("%dd %02dh %02dm %02ds", days, hours, minutes, secs);
                } else if (hours > 0) {
                    return String.format("%dh %02dm %02ds", hours, minutes, secs);
                } else {
                    return String.format("%dm %02ds", minutes, secs);
                }
            }
        }
    }
}
