package unnamed;

/**
 * Why a file version was uploaded or removed, as written to the backup log.
 */
public final class BackupReason {

    private BackupReason() {
    }

    public enum Type {
        /** A new or changed file version was backed up. */
        BACKUP(1),
        /** The file was removed from the backup set or deleted locally. */
        REMOVAL(2),
        /** The version was pruned because the file has more than the allowed versions. */
        VERSION_EXPIRY(3);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * @return the code of the reason in the backup log
         */
        public int getCode() {
            return code;
        }
    }
}
