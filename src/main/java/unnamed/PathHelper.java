package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

/**
 * Turns the values of the category definition files into the forms the path filters compare.
 */
public final class PathHelper {

    private PathHelper() {
    }

    /**
     * Gives an extension of the definition files in the form of
     * {@link FileExtensions#getExtension(String)} after lowercasing: trimmed, lower case, without
     * the leading dot. For example " .JPG" gives "jpg".
     */
    public static String normalizeExtension(String extension) {
        String normalized = extension.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith(".") ? normalized.substring(1) : normalized;
    }

    /**
     * Gives a path rule of the definition files as a relative path that candidates are tested
     * against with {@link Path#endsWith(Path)}. Both "\" and "/" separate names, and leading and
     * trailing separators are dropped, so "\Documents\Work\" gives Documents/Work.
     */
    public static Path toRulePath(String rule) {
        String[] names = Arrays.stream(rule.trim().split("[\\\\/]+"))
                .filter(name -> !name.isEmpty())
                .toArray(String[]::new);
        if (names.length == 0) {
            return Paths.get("");
        }
        return Paths.get(names[0], Arrays.copyOfRange(names, 1, names.length));
    }
}
