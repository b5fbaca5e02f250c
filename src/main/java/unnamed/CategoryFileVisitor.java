/*
 * Walks directories through Files.walkFileTree and reports to a listener each regular file that
 * some category of the given backup set accepts. Every category is either pending (still judged by
 * path filters), matching (an enclosing directory was allowed, so its files are judged by rules
 * only), or set aside for the current subtree. When a directory is entered, categories move
 * between these states and each move is recorded in a per-directory map. Leaving that directory
 * undoes those moves, so the state always reflects the current path. Enter and leave calls must
 * pair per directory in walk order, and the listener must be set before any file is processed.
 */
package unnamed;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;
import static java.nio.file.FileVisitResult.TERMINATE;

import com.ralvotec.model.Category;
import com.ralvotec.model.BackupSet;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link FileVisitor} that locates files that match a set of {@link Category categories} definition.
 */
public class CategoryFileVisitor implements FileVisitor<Object> {
    
    private static final Logger LOGGER = LogManager.getLogger(CategoryFileVisitor.class);
    
    /**
     * Implemented to handle files that match a {@link Category}.
     */
    @FunctionalInterface
    public static interface FileMatchedListener {
        
        /**
         * Receives all files that match any of the categories.
         * <br>
         * For files that match multiple categories, multiple notifications will be received.
         */
        void onFileMatched(Category category, Path file, BasicFileAttributes attrs);
    }
    
    /**
     * Holds one filter per category, all built in the constructor. Every lookup assumes the
     * category is a key here.
     */
    private final Map<Category, CategoryPathFilter> categoryMatchers = new HashMap<>();
    private final Set<Category> matchingCategories = new HashSet<>();
    /**
     * Holds the categories that became matching at a directory, so that leaving it returns them to
     * pending and drops them from matching.
     */
    private final Map<Path, Set<Category>> matchedByDirectory = new HashMap<>();
    private final Set<Category> pendingCategories = new HashSet<>();
    /**
     * Holds the categories dropped from pending at a directory that neither allowed nor excluded
     * them. Leaving the directory puts them back in pending.
     */
    private final Map<Path, Set<Category>> dismissedByDirectory = new HashMap<>();
    private final Map<Path, Set<Category>> excludedMatchingByDirectory = new HashMap<>();
    private final Map<Path, Set<Category>> excludedPendingByDirectory = new HashMap<>();
    
    /**
     * Is volatile so that cancel() on another thread is seen by the walking thread at its next
     * callback.
     */
    private volatile boolean canceled;
    private FileMatchedListener fileMatchedListener;
    
    public CategoryFileVisitor(BackupSet backupSetDefinition) {
        // Every category of the backup set starts as pending.
        pendingCategories.addAll(backupSetDefinition.getCategories());
        pendingCategories.forEach((candidateCategory) ->
            categoryMatchers.put(candidateCategory, new CategoryPathFilter(candidateCategory)));
    }
    
    public void setFileMatchedListener(FileMatchedListener fileMatchedHandler) {
        this.fileMatchedListener = fileMatchedHandler;
    }

    @Override
    public FileVisitResult preVisitDirectory(Object o, BasicFileAttributes attrs) throws IOException {
        return enterDirectory((Path)o, attrs);
    }

    /**
     * Tracks the progress of category definitions for each visited directory.
     */
    public FileVisitResult enterDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        
        if (canceled) {
            // TERMINATE makes walkFileTree stop the whole walk at once.
            return TERMINATE;
        }

        // First pass: an allowed directory makes the category matching. A directory that is
        // neither allowed nor excluded dismisses it. An excluded directory keeps it pending for
        // the checks below.
        pendingCategories.forEach((candidateCategory) -> {
            if (categoryMatchers.get(candidateCategory).isAllowed(dir)) {
                markMatching(candidateCategory, dir);
            } else if(!categoryMatchers.get(candidateCategory).isExcluded(dir)) {
                markDismissed(candidateCategory, dir);
            }
        });
        
        // Removal happens after the forEach, because changing pendingCategories while iterating it
        // would throw ConcurrentModificationException.
        if (matchedByDirectory.containsKey(dir)) {
            pendingCategories.removeAll(matchedByDirectory.get(dir));
        }
        if (dismissedByDirectory.containsKey(dir)) {
            pendingCategories.removeAll(dismissedByDirectory.get(dir));
        }

        // Pending categories for which this directory is no longer a candidate are set aside for
        // this subtree.
        pendingCategories.forEach((candidateCategory) -> {
            if (!categoryMatchers.get(candidateCategory).isCandidate(dir)) {
                markPendingExcluded(candidateCategory, dir);
            }
        });
        
        // Matching categories are checked the same way. A category that is no longer a candidate
        // stops matching below this directory.
        matchingCategories.forEach((matchingCategory) -> {
            if (!categoryMatchers.get(matchingCategory).isCandidate(dir)) {
                markExcluded(matchingCategory, dir);
            }
        });
        
        if (excludedPendingByDirectory.containsKey(dir)) {
            pendingCategories.removeAll(excludedPendingByDirectory.get(dir));
        }
        if (excludedMatchingByDirectory.containsKey(dir)) {
            matchingCategories.removeAll(excludedMatchingByDirectory.get(dir));
        }

        if (matchingCategories.isEmpty() && pendingCategories.isEmpty()) {
            // walkFileTree does not call postVisitDirectory for a subtree skipped here, so
            // leaveDirectory is called directly. Without this call, the moves recorded for dir
            // would never be undone.
            leaveDirectory(dir, null);
            return SKIP_SUBTREE;
        }
        
        return CONTINUE;
    }

    /**
     * Cleans up the tracking of the directory.
     */
    @Override
    public FileVisitResult postVisitDirectory(Object o, IOException exc) throws IOException {
        return leaveDirectory((Path)o, exc);
    }
    
    /**
     * Undoes the moves recorded for dir and removes its map entries, so a later visit to the same
     * path starts clean. For example, category C allowed at /a becomes matching on entry and is
     * pending again after /a is left. On cancel, it returns early without restoring anything.
     */
    public FileVisitResult leaveDirectory(Path dir, IOException exc) throws IOException {

        if (canceled) {
            return TERMINATE;
        }
        
        if (dismissedByDirectory.containsKey(dir)) {
            pendingCategories.addAll(dismissedByDirectory.remove(dir));
        }
        if (excludedMatchingByDirectory.containsKey(dir)) {
            matchingCategories.addAll(excludedMatchingByDirectory.remove(dir));
        }
        if (excludedPendingByDirectory.containsKey(dir)) {
            pendingCategories.addAll(excludedPendingByDirectory.remove(dir));
        }
        if (matchedByDirectory.containsKey(dir)) {
            Set<Category> noLongerMatchingCategories = matchedByDirectory.remove(dir);
            pendingCategories.addAll(noLongerMatchingCategories);
            matchingCategories.removeAll(noLongerMatchingCategories);
        }

        return CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object o, BasicFileAttributes attributes) throws IOException {
        return processFile((Path)o, attributes);
    }

    /**
     * Detects and tracks files that match any of the tracked categories and calls the {@link FileMatchedListener file matched handler}.
     */
    public FileVisitResult processFile(Path file, BasicFileAttributes attributes) throws IOException {

        if (canceled) {
            return TERMINATE;
        }
        
        // Pending categories use the full path-and-rule test, while matching categories use only
        // their rules. A file that several categories accept produces one notification per
        // category.
        pendingCategories.forEach((candidateCategory) -> {
            if (categoryMatchers.get(candidateCategory).isIncluded(file)) {
                notifyFileMatched(file, attributes, candidateCategory);
            }
        });

        matchingCategories.forEach((matchingCategory) -> {
            if (categoryMatchers.get(matchingCategory).isIncludedByRules(file)) {
                notifyFileMatched(file, attributes, matchingCategory);
            }
        });

        return CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Object o, IOException exc) throws IOException {
        return handleFileFailed((Path)o, exc);
    }

    /**
     * Handles and logs failures to process files.
     */
    public FileVisitResult handleFileFailed(Path file, IOException exc) throws IOException {

        if (canceled) {
            return TERMINATE;
        }
        
        // Access-denied failures are skipped without logging. Either way the walk continues with
        // the next entry.
        if (!(exc instanceof AccessDeniedException)) {
            LOGGER.error("Failed to scan " + file, exc);
        }
        return CONTINUE;
    }
    
    private void markMatching(Category category, Path dir) {
        matchingCategories.add(category);
        // getOrDefault followed by put creates the set on the first mark for dir and reuses it
        // afterwards.
        Set<Category> alreadyMatching = matchedByDirectory.getOrDefault(dir, new HashSet<>());
        alreadyMatching.add(category);
        matchedByDirectory.put(dir, alreadyMatching);
    }

    private void markDismissed(Category category, Path dir) {
        Set<Category> alreadyDismissed = dismissedByDirectory.getOrDefault(dir, new HashSet<>());
        alreadyDismissed.add(category);
        dismissedByDirectory.put(dir, alreadyDismissed);
    }

    private void markExcluded(Category category, Path dir) {
        Set<Category> alreadyExcluded = excludedMatchingByDirectory.getOrDefault(dir, new HashSet<>());
        alreadyExcluded.add(category);
        excludedMatchingByDirectory.put(dir, alreadyExcluded);
    }
    
    private void markPendingExcluded(Category category, Path dir) {
        Set<Category> alreadyExcluded = excludedPendingByDirectory.getOrDefault(dir, new HashSet<>());
        alreadyExcluded.add(category);
        excludedPendingByDirectory.put(dir, alreadyExcluded);
    }

    private void notifyFileMatched(Path file, BasicFileAttributes attrs, Category matchingCategory) {
        // Only regular files reach the listener. Directories and other entries passed to visitFile
        // are ignored.
        if (attrs.isRegularFile()) {
            fileMatchedListener.onFileMatched(matchingCategory, file, attrs);
        }
    }

    public void cancel() {
        canceled = true;
    }
}
