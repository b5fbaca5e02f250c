package unnamed;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks on path names that no scan may include.
 */
public final class PathChecks {

    /**
     * Windows device names. A file of that name, with or without an extension, can't be opened
     * as a file.
     */
    private static final Set<String> RESERVED_NAMES = new HashSet<>(Arrays.asList(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"));

    private PathChecks() {
    }

    /**
     * @return true when the path's last name is a reserved device name, such as "nul" or
     * "com1.txt"; false for a root
     */
    public static boolean isReservedPath(Path path) {
        Path fileName = path.getFileName();
        if (fileName == null) {
            return false;
        }
        String name = fileName.toString().toLowerCase(Locale.ROOT);
        int dot = name.indexOf('.');
        return RESERVED_NAMES.contains(dot < 0 ? name : name.substring(0, dot));
    }
}
