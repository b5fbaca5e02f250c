package unnamed;

import com.ralvotec.model.ShadowFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks that decide which files the scans and the file browser may touch, and the temporary file
 * helpers of the backup run.
 */
public final class FeatureFlags {

    private static final Logger LOGGER = LogManager.getLogger(FeatureFlags.class);

    /**
     * Folders of the operating system and of installed programs.
     */
    private static final List<Path> OS_FOLDERS = SystemInfo.Current.nonWindows
            ? paths("/bin", "/boot", "/etc", "/lib", "/lib32", "/lib64", "/libx32", "/opt", "/sbin", "/snap",
                    "/usr", "/var", "/Applications", "/Library", "/System")
            : paths(System.getenv("windir"), System.getenv("ProgramData"),
                    SystemInfo.Current.programFiles.getPath(), SystemInfo.Current.alternateProgramFiles.getPath());

    /**
     * Folders that are never backed up: the system's virtual and temporary file systems, and this
     * program's own data and temporary files (shadow copies, chunks).
     */
    private static final List<Path> SYSTEM_FOLDERS = SystemInfo.Current.nonWindows
            ? paths("/proc", "/sys", "/dev", "/run", "/lost+found",
                    AppPaths.dataDirectory.getPath(), System.getProperty("java.io.tmpdir"))
            : paths(AppPaths.dataDirectory.getPath(), System.getProperty("java.io.tmpdir"));

    /**
     * Windows names that are system files or folders wherever they are (compared in lower case).
     */
    private static final Set<String> SYSTEM_NAMES = new HashSet<>(Arrays.asList(
            "system volume information", "$recycle.bin", "recycler", "pagefile.sys", "hiberfil.sys",
            "swapfile.sys"));

    /**
     * File names the systems make for their own use (compared in lower case).
     */
    private static final Set<String> EXCLUDED_FILE_NAMES = new HashSet<>(Arrays.asList(
            "thumbs.db", "ehthumbs.db", "desktop.ini", ".ds_store", "pagefile.sys", "hiberfil.sys",
            "swapfile.sys"));

    /**
     * Prefix of the owner files an office program keeps beside an open document.
     */
    private static final String OFFICE_OWNER_FILE_PREFIX = "~$";

    private FeatureFlags() {
    }

    /**
     * @return true if the path is, or lies under, a folder of the operating system or of
     * installed programs
     */
    public static boolean isOsContent(Path path) {
        return isUnder(path, OS_FOLDERS);
    }

    /**
     * @return true if the path is, or lies under, a folder that is never backed up, or (on
     * Windows) is a system file or folder such as the recycle bin
     */
    public static boolean isSystemPath(Path path) {
        if (isUnder(path, SYSTEM_FOLDERS)) {
            return true;
        }
        if (SystemInfo.Current.nonWindows) {
            return false;
        }
        for (Path part : path) {
            if (SYSTEM_NAMES.contains(part.toString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the path can be backed up: a regular file or a folder, not a link or a
     * special file
     */
    public static boolean isSupported(Path path) {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * @param fileName the name of a file, without its folder
     * @return true if the name is one the systems make for their own use
     */
    public static boolean isExcludedFileName(String fileName) {
        return EXCLUDED_FILE_NAMES.contains(fileName.toLowerCase(Locale.ROOT))
                || fileName.startsWith(OFFICE_OWNER_FILE_PREFIX);
    }

    /**
     * @return true if the system counts the path as hidden; false when that can't be read
     */
    public static boolean isHidden(Path path) {
        try {
            return Files.isHidden(path);
        } catch (IOException ex) {
            LOGGER.trace("Could not read whether {} is hidden", path, ex);
            return false;
        }
    }

    /**
     * Deletes a temporary file, if there is one.
     *
     * @param file the file; may be null
     */
    public static void deleteTempFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            LOGGER.warn("Could not delete the temporary file {}", file);
        }
    }

    /**
     * Copies the file to a temporary file with the same size and last-modified time, so the backup
     * reads a content that can't change under it. When the copy fails, the shadow file is left
     * absent, so its size and time match no recorded version and the file waits for the next run.
     *
     * @param original the file to copy
     * @return the copy; delete it when done
     * @throws UncheckedIOException if no temporary file can be made at all
     */
    public static ShadowFile createShadowCopy(File original) {
        File copy;
        try {
            copy = Files.createTempFile("shadow", ".tmp").toFile();
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not create a temporary file for a shadow copy", ex);
        }
        try {
            Files.copy(original.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.setLastModified(original.lastModified());
        } catch (IOException ex) {
            LOGGER.warn("Could not make a shadow copy of {}", original, ex);
            copy.delete();
        }
        return new ShadowFile(copy);
    }

    private static boolean isUnder(Path path, List<Path> folders) {
        Path absolute = path.toAbsolutePath().normalize();
        for (Path folder : folders) {
            if (absolute.startsWith(folder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the absolute forms of the given folders, leaving out the unset ones
     */
    private static List<Path> paths(String... folders) {
        List<Path> result = new ArrayList<>();
        for (String folder : folders) {
            if (folder != null && !folder.isEmpty()) {
                result.add(Paths.get(folder).toAbsolutePath().normalize());
            }
        }
        return Collections.unmodifiableList(result);
    }
}
