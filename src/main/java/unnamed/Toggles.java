package unnamed;

/**
 * Switches fixed when the program is built.
 */
public final class Toggles {

    private Toggles() {
    }

    public static final class Flags {

        /**
         * When true, only the standard categories 1 to 10 are offered; when false, Address Book,
         * iCalendar and Keychains are offered too.
         */
        public static final boolean STANDARD_CATEGORIES_ONLY = false;

        private Flags() {
        }
    }
}
