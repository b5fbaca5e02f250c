package unnamed;

/**
 * Why a confirmation dialog or an alert is shown. Each reason supplies the title, the text and,
 * for confirmations, the labels of the two buttons (null for the reasons of alerts).
 */
public enum ConfirmationReason {

    /**
     * Leaving a panel or closing the window with unsaved changes. The primary button discards the
     * changes, the secondary one stays.
     */
    UNSAVED_CHANGES("UNSAVED CHANGES",
            "You have unsaved changes.\nDo you want to discard them?",
            "Discard Changes", "Stay"),
    DEVICES_UNAVAILABLE("ERROR",
            "The backup could not be started or the storage could not be checked.\n"
                    + "The backup service or the storage may be unavailable.",
            null, null),
    SAVE_FAILED("ERROR",
            "Your changes could not be saved.",
            null, null);

    private final String title;
    private final String message;
    private final String primaryText;
    private final String secondaryText;

    ConfirmationReason(String title, String message, String primaryText, String secondaryText) {
        this.title = title;
        this.message = message;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }
}
