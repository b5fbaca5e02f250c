package unnamed;

/**
 * One local folder of the backup set, by its path. Two folders with the same path are equal, so a
 * set holds each folder once however many files share it.
 */
public class BackupFolder {

    private final String path;

    public BackupFolder(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BackupFolder && path.equals(((BackupFolder) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
