package unnamed;

/**
 * The status a quota progress bar shows with its figures: what the quota display was last
 * computed for.
 */
public enum QuotaStatus {

    /**
     * After a reset or a refresh, before the quota has been checked again.
     */
    UNKNOWN("Quota not checked"),
    /**
     * After a quota check of the edited manual selection.
     */
    MANUAL_SELECTION("Manual selection quota"),
    /**
     * After a quota check of the edited categories.
     */
    INSTANCE("Categories quota"),
    /**
     * After a quota check of the saved backup set.
     */
    BACKUP_SET("Backup set quota");

    private final String label;

    QuotaStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
