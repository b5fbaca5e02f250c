package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ralvotec.model.ScanDomain;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for {@link ScanDomain}: copies, value equality, log text, and saving the manual
 * selection as JSON.
 */
public final class ScanDomains {

    private static final Logger LOGGER = LogManager.getLogger(ScanDomains.class);

    /** Paths are written as their string form; Gson can't reach into the JDK's Path classes. */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeHierarchyAdapter(Path.class, new TypeAdapter<Path>() {
                @Override
                public void write(JsonWriter out, Path path) throws IOException {
                    if (path == null) {
                        out.nullValue();
                    } else {
                        out.value(path.toString());
                    }
                }

                @Override
                public Path read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return Paths.get(in.nextString());
                }
            })
            .create();

    private ScanDomains() {
    }

    /**
     * Deep copy: every collection is copied, so edits to the copy never reach the original.
     *
     * @param scanDomain the domain to copy, may be null
     * @return the copy, or null for a null domain
     */
    public static ScanDomain copy(ScanDomain scanDomain) {
        if (scanDomain == null) {
            return null;
        }
        ScanDomain copy = new ScanDomain();
        copy.setScanRoots(copySet(scanDomain.getScanRoots()));
        copy.setIncludeScanRootsSubfolders(scanDomain.getIncludeScanRootsSubfolders());
        copy.setIncludedPaths(copySet(scanDomain.getIncludedPaths()));
        copy.setExcludedSubpaths(copySet(scanDomain.getExcludedSubpaths()));
        copy.setNewContentsPaths(copySet(scanDomain.getNewContentsPaths()));
        copy.setExtensions(copyList(scanDomain.getExtensions()));
        copy.setExcludedPaths(copyList(scanDomain.getExcludedPaths()));
        copy.setPathMatchingRules(copyList(scanDomain.getPathMatchingRules()));
        copy.setPathMatchingRulesForExtensionlessFiles(copyList(scanDomain.getPathMatchingRulesForExtensionlessFiles()));
        copy.setIncludingHiddenContents(scanDomain.getIncludingHiddenContents());
        copy.setIncludingOSContents(scanDomain.getIncludingOSContents());
        return copy;
    }

    /**
     * Value equality. Sets compare without order, and a null collection equals an empty one
     * (JAXB turns empty collections into null). Two nulls are equal; null and a domain are not.
     *
     * @param first  a domain, may be null
     * @param second another domain, may be null
     * @return whether both describe the same domain
     */
    public static boolean areEqual(ScanDomain first, ScanDomain second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return sameSet(first.getScanRoots(), second.getScanRoots())
                && first.getIncludeScanRootsSubfolders() == second.getIncludeScanRootsSubfolders()
                && sameSet(first.getIncludedPaths(), second.getIncludedPaths())
                && sameSet(first.getExcludedSubpaths(), second.getExcludedSubpaths())
                && sameSet(first.getNewContentsPaths(), second.getNewContentsPaths())
                && sameList(first.getExtensions(), second.getExtensions())
                && sameList(first.getExcludedPaths(), second.getExcludedPaths())
                && sameList(first.getPathMatchingRules(), second.getPathMatchingRules())
                && sameList(first.getPathMatchingRulesForExtensionlessFiles(),
                        second.getPathMatchingRulesForExtensionlessFiles())
                && first.getIncludingHiddenContents() == second.getIncludingHiddenContents()
                && first.getIncludingOSContents() == second.getIncludingOSContents();
    }

    /**
     * @param path a path, or null for the top node of the file browser
     * @return the text to log for it
     */
    public static String toLogString(Path path) {
        return path == null ? "<Local Computer>" : path.toString();
    }

    /**
     * Writes the domain as JSON to the file. Never throws: a failure is logged and returns false.
     *
     * @param scanDomain the domain to save
     * @param file       the file to write
     * @return true when the file was written
     */
    public static boolean saveToFile(ScanDomain scanDomain, File file) {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(scanDomain, writer);
            return true;
        } catch (IOException | RuntimeException ex) {
            LOGGER.error("Could not save scan domain to " + file, ex);
            return false;
        }
    }

    /**
     * Reads a domain saved by {@link #saveToFile(ScanDomain, File)}. A missing, empty or unreadable
     * file gives an empty domain, never null. The hidden and OS flags are set from the arguments,
     * not from the file.
     *
     * @param file                    the file to read
     * @param includingHiddenContents whether hidden files are in the domain
     * @param includingOsContents     whether operating system files are in the domain
     * @return the loaded domain
     */
    public static ScanDomain loadFromFile(File file, boolean includingHiddenContents, boolean includingOsContents) {
        ScanDomain scanDomain = null;
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                scanDomain = GSON.fromJson(reader, ScanDomain.class);
            } catch (IOException | JsonParseException ex) {
                LOGGER.error("Could not load scan domain from " + file + ", using an empty one", ex);
            }
        }
        if (scanDomain == null) {
            scanDomain = newManualSelection();
        }
        scanDomain.setIncludingHiddenContents(includingHiddenContents);
        scanDomain.setIncludingOSContents(includingOsContents);
        return scanDomain;
    }

    /**
     * @return a manual selection with nothing selected
     */
    static ScanDomain newManualSelection() {
        return new ScanDomain();
    }

    private static <T> Set<T> copySet(Set<T> set) {
        return set == null ? null : new HashSet<>(set);
    }

    private static <T> List<T> copyList(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    private static boolean sameSet(Set<?> first, Set<?> second) {
        return Objects.equals(first == null ? Collections.emptySet() : first,
                second == null ? Collections.emptySet() : second);
    }

    private static boolean sameList(List<?> first, List<?> second) {
        return Objects.equals(first == null ? Collections.emptyList() : first,
                second == null ? Collections.emptyList() : second);
    }
}
