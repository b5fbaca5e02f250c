package unnamed;

import java.util.Objects;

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
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return Objects.equals(path, ((BackupFolder) other).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
