package unnamed;

import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.ScanDomain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers which paths a {@link ScanDomain} covers, and edits the per-path state of a manual
 * selection as the user ticks items in the file browser.
 *
 * <p>
 * A domain is a set of entries, each on one path:
 * </p>
 * <ul>
 * <li>an included path that is also a new-contents path covers itself and everything under
 * it;</li>
 * <li>an included path without new contents covers only itself; what is under it is in the
 * domain only through entries of its own (the children that were known when new contents were
 * turned off);</li>
 * <li>an excluded subpath leaves itself and everything under it out;</li>
 * <li>a category scan root covers everything under it when the domain includes the scan roots'
 * subfolders, else itself and its direct contents.</li>
 * </ul>
 * <p>
 * A path is decided by the nearest entry at or above it, so an included path below an excluded
 * one is in again. The wrapped domain is not copied: edits change it in place. It is read into
 * an index on first use, and every edit made here refreshes that index, so the domain must not be
 * changed behind this controller's back while the controller is still used.
 * </p>
 */
public class ScanDomainController {

    private static final Logger LOGGER = LogManager.getLogger(ScanDomainController.class);

    private final ScanDomain scanDomain;
    /**
     * Built lazily, because CategoryPathFilter creates a controller per category and directory
     * level and may only ask one question.
     */
    private Index index;
    /**
     * Children that turning new contents on excluded while the domain had no entry for them;
     * turning it off again drops these exclusions, so that the stored selection is as before.
     */
    private final Set<Path> excludedByNewContents = new HashSet<>();

    /**
     * Wraps the given domain without copying it. A null domain is taken as an empty manual
     * selection.
     *
     * @param scanDomain the domain to query and edit
     */
    public ScanDomainController(ScanDomain scanDomain) {
        this.scanDomain = scanDomain == null ? ScanDomains.newManualSelection() : scanDomain;
    }

    /**
     * @return the wrapped domain, with the edits made through this controller
     */
    public ScanDomain getScanDomain() {
        return scanDomain;
    }

    /**
     * True when everything at and under the directory is in the domain: it is covered by an
     * included path with new contents (or a category root with subfolders), and nothing below
     * it is excluded or restricted to known contents.
     *
     * @param dir the directory to test
     * @return whether the whole subtree is in the domain
     */
    public boolean isAllowed(Path dir) {
        Index idx = index();
        Decision decision = idx.decide(dir);
        return decision != null && decision.kind == Kind.RECURSIVE && !idx.hasRestrictionAtOrUnder(dir);
    }

    /**
     * True when the directory is not wholly in the domain, but something under it may be: an
     * ancestor of an included path, a folder that keeps only its known contents, a category root
     * without subfolders, or a folder with exclusions below it. A directory for which both this
     * and {@link #isAllowed(Path)} are false has nothing under it in the domain.
     *
     * @param dir the directory to test
     * @return whether the directory must be entered to find what is in the domain
     */
    public boolean isExcluded(Path dir) {
        Index idx = index();
        return !isAllowed(dir) && (idx.childrenIn(dir) || idx.hasRootStrictlyUnder(dir));
    }

    /**
     * True when the path itself is in the domain: an included path or category root itself,
     * anything under an included path with new contents that is not excluded, or a direct child
     * of a category root without subfolders.
     *
     * @param path the path to test
     * @return whether the path is in the domain
     */
    public boolean isIncluded(Path path) {
        return index().in(path);
    }

    /**
     * Makes the path a new location of the manual selection: it is included together with what
     * is under it and what is added later. The rest of the selection is kept.
     *
     * @param root the new backup location
     */
    public void setRoot(LocalRoot root) {
        LOGGER.trace("Adding root {}", ScanDomains.toLogString(root.getPath()));
        include(root);
    }

    /**
     * Sets the initial selection state of freshly listed children from the domain. The domain is
     * not changed.
     *
     * @param parent   the node the children were listed for
     * @param children the children, not yet in the tree
     */
    public void applyToChildren(LocalRoot parent, List<LocalRoot> children) {
        children.forEach(this::updateSelectionState);
    }

    /**
     * Recomputes the item's check box from the domain alone: selected when the item is in the
     * domain; indeterminate when it is selected but something under it is left out or restricted,
     * or when it is not selected but something under it is in; new contents (1) when it is
     * included together with what is added to it later, else 0.
     *
     * <p>
     * The top node stands for every local drive: it is selected when each drive is.
     * </p>
     *
     * @param localRoot the item to update
     */
    public void updateSelectionState(LocalRoot localRoot) {
        Index idx = index();
        Path path = localRoot.getPath();
        boolean selected;
        boolean indeterminate;
        boolean newContents;
        if (path == null) {
            List<Path> drives = CategoryHelper.listLocalDrives();
            selected = !drives.isEmpty() && drives.stream().allMatch(idx::in);
            indeterminate = selected
                    ? drives.stream().anyMatch(drive -> idx.hasRestrictionAtOrUnder(drive))
                    : idx.hasAnyRoot();
            newContents = selected && drives.stream().allMatch(idx::hasNewContents);
        } else {
            selected = idx.in(path);
            indeterminate = selected ? idx.hasRestrictionStrictlyUnder(path) : idx.hasRootStrictlyUnder(path);
            newContents = selected && idx.hasNewContents(path);
        }
        localRoot.selectedProperty().set(selected);
        localRoot.indeterminateProperty().set(indeterminate);
        localRoot.includeNewContentsProperty().set(newContents ? 1 : 0);
    }

    /**
     * Adds the item and everything under it, including contents added later, to the domain.
     * Earlier entries at or under it are dropped. The top node includes every local drive.
     *
     * @param localRoot the ticked item
     */
    public void include(LocalRoot localRoot) {
        if (localRoot.getPath() == null) {
            CategoryHelper.listLocalDrives().forEach(this::include);
            return;
        }
        include(localRoot.getPath());
    }

    private void include(Path path) {
        LOGGER.trace("Including {}", path);
        Edit edit = new Edit(index());
        edit.removeAtOrUnder(path);
        // An item already wholly covered from above needs no entry of its own.
        if (!edit.coveredRecursivelyFromAbove(path)) {
            edit.included.add(path);
            edit.newContents.add(path);
        }
        store(edit);
    }

    /**
     * Takes the item and everything under it out of the domain. Entries at or under it are
     * dropped, and an exclusion is added when an included path above it still covers it, or when
     * it is a known child of a folder that keeps only its known contents (so that the folder shows
     * that something in it is left out). For the top node the whole manual selection is cleared.
     *
     * @param localRoot  the unticked item
     * @param navigation the browser the item is shown in (not needed: exclusions are kept per
     *                   path, so no included folder has to be split into its known children)
     */
    public void exclude(LocalRoot localRoot, FileBrowserController navigation) {
        Path path = localRoot.getPath();
        LOGGER.trace("Excluding {}", ScanDomains.toLogString(path));
        Edit edit = new Edit(index());
        if (path == null) {
            edit.included.clear();
            edit.newContents.clear();
            edit.excluded.clear();
        } else {
            edit.removeAtOrUnder(path);
            if (edit.coveredFromAbove(path) || edit.current().childOfKnownOnly(path)) {
                edit.excluded.add(path);
            }
        }
        store(edit);
    }

    /**
     * Turns inclusion of the item's new contents on or off.
     *
     * <p>
     * On: the item is included together with what is added to it later. If it was not in the
     * domain it is included as a whole; if it kept only its known contents, the known children
     * that were left out are excluded, so only really new contents join. For the top node every
     * drive is included.
     * </p>
     * <p>
     * Off: the item stays included, but only with its currently known contents. Each known child
     * that is in the domain gets an entry of its own, the known children left out stay excluded
     * (but for those that turning new contents on excluded, which get no entry again), and what
     * is added to the item later is left out. Nothing happens for an item that is not in
     * the domain, or for the top node (drives added later are not tracked).
     * </p>
     *
     * @param localRoot  the item
     * @param on         true to include new contents
     * @param navigation gives the item's known children
     */
    public void setIncludeNewContents(LocalRoot localRoot, boolean on, FileBrowserController navigation) {
        Path path = localRoot.getPath();
        LOGGER.trace("Setting include new contents of {} to {}", ScanDomains.toLogString(path), on);
        if (path == null) {
            if (on) {
                CategoryHelper.listLocalDrives().stream()
                        .filter(drive -> !isAllowed(drive))
                        .forEach(this::include);
            }
            return;
        }
        Index idx = index();
        if (on) {
            if (idx.hasNewContents(path)) {
                return;
            }
            if (!idx.in(path)) {
                include(path);
                return;
            }
            List<Path> leftOut = knownChildren(path, navigation).stream()
                    .filter(child -> !idx.in(child))
                    .collect(Collectors.toList());
            Edit edit = new Edit(idx);
            edit.included.add(path);
            edit.newContents.add(path);
            excludedByNewContents.removeIf(child -> path.equals(child.getParent()));
            leftOut.forEach(child -> {
                if (!edit.included.contains(child) && edit.excluded.add(child)) {
                    excludedByNewContents.add(child);
                }
            });
            store(edit);
        } else {
            if (!idx.in(path) || !idx.hasNewContents(path)) {
                return;
            }
            List<Path> keptChildren = knownChildren(path, navigation).stream()
                    .filter(idx::in)
                    .collect(Collectors.toList());
            Edit edit = new Edit(idx);
            keptChildren.forEach(child -> {
                // A child with an entry of its own keeps it; one covered only through the item
                // becomes an included path with new contents.
                if (!edit.included.contains(child)) {
                    edit.included.add(child);
                    edit.newContents.add(child);
                }
            });
            edit.excluded.removeIf(child -> path.equals(child.getParent()) && excludedByNewContents.remove(child));
            edit.included.add(path);
            edit.newContents.remove(path);
            store(edit);
        }
    }

    private static List<Path> knownChildren(Path path, FileBrowserController navigation) {
        return navigation.knownChildren(path.toString()).stream()
                .map(Paths::get)
                .collect(Collectors.toList());
    }

    private Index index() {
        if (index == null) {
            index = new Index(scanDomain);
        }
        return index;
    }

    /**
     * Writes the edited manual-selection entries back to the domain, without the entries that no
     * longer change what is covered, so that equal selections compare equal.
     */
    private void store(Edit edit) {
        Index edited = new Index(edit.included, edit.newContents, edit.excluded, index());
        Set<Path> redundant = new HashSet<>();
        edit.included.forEach(path -> {
            if (edit.newContents.contains(path) && edited.coveredRecursivelyFromAbove(path)) {
                redundant.add(path);
            }
        });
        Set<Path> redundantExclusions = edit.excluded.stream()
                .filter(path -> !edited.coveredFromAbove(path) && !edited.childOfKnownOnly(path))
                .collect(Collectors.toSet());
        edit.included.removeAll(redundant);
        edit.newContents.removeAll(redundant);
        edit.excluded.removeAll(redundantExclusions);

        scanDomain.setIncludedPaths(toStrings(edit.included));
        scanDomain.setNewContentsPaths(toStrings(edit.newContents));
        scanDomain.setExcludedSubpaths(toStrings(edit.excluded));
        index = null;
    }

    private static Set<String> toStrings(Set<Path> paths) {
        return paths.stream().map(Path::toString).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<Path> toPaths(Set<String> paths) {
        return paths == null ? new HashSet<>()
                : paths.stream().map(Paths::get).collect(Collectors.toCollection(HashSet::new));
    }

    /** How the nearest entry at or above a path treats it. */
    private enum Kind {
        /** Excluded subpath: the path and everything under it are out. */
        EXCLUDED,
        /** Included with new contents, or a category root with subfolders. */
        RECURSIVE,
        /** Included without new contents: only the path itself. */
        KNOWN_ONLY,
        /** Category root without subfolders: itself and its direct contents. */
        ONE_LEVEL
    }

    private static final class Decision {
        private final Kind kind;
        private final Path at;

        private Decision(Kind kind, Path at) {
            this.kind = kind;
            this.at = at;
        }
    }

    /** The manual-selection entries being edited, as mutable path sets. */
    private static final class Edit {
        private final Set<Path> included;
        private final Set<Path> newContents;
        private final Set<Path> excluded;
        private final Index source;

        private Edit(Index source) {
            this.source = source;
            this.included = new HashSet<>(source.included);
            this.newContents = new HashSet<>(source.newContents);
            this.excluded = new HashSet<>(source.excluded);
        }

        private void removeAtOrUnder(Path path) {
            included.removeIf(entry -> entry.startsWith(path));
            newContents.removeIf(entry -> entry.startsWith(path));
            excluded.removeIf(entry -> entry.startsWith(path));
        }

        private boolean coveredFromAbove(Path path) {
            return current().coveredFromAbove(path);
        }

        private boolean coveredRecursivelyFromAbove(Path path) {
            return current().coveredRecursivelyFromAbove(path);
        }

        private Index current() {
            return new Index(included, newContents, excluded, source);
        }
    }

    /** The domain's entries as paths, for the lookups. */
    private static final class Index {
        private final Set<Path> categoryRoots;
        private final boolean categorySubfolders;
        /** Included paths, with and without new contents. */
        private final Set<Path> included;
        private final Set<Path> newContents;
        private final Set<Path> excluded;
        /** Entries that keep what is under them from being wholly in the domain. */
        private final Set<Path> restrictions = new HashSet<>();
        /** Entries that bring a path into the domain. */
        private final Set<Path> roots = new HashSet<>();

        private Index(ScanDomain domain) {
            this(toPaths(domain.getIncludedPaths()), toPaths(domain.getNewContentsPaths()),
                    toPaths(domain.getExcludedSubpaths()), toPaths(domain.getScanRoots()),
                    domain.getIncludeScanRootsSubfolders());
        }

        private Index(Set<Path> included, Set<Path> newContents, Set<Path> excluded, Index categorySource) {
            this(new HashSet<>(included), new HashSet<>(newContents), new HashSet<>(excluded),
                    categorySource.categoryRoots, categorySource.categorySubfolders);
        }

        private Index(Set<Path> included, Set<Path> newContents, Set<Path> excluded,
                Set<Path> categoryRoots, boolean categorySubfolders) {
            this.included = included;
            this.newContents = newContents;
            this.excluded = excluded;
            this.categoryRoots = categoryRoots;
            this.categorySubfolders = categorySubfolders;
            // A new-contents path that is missing from the included paths still includes.
            this.included.addAll(newContents);

            roots.addAll(included);
            roots.addAll(categoryRoots);
            restrictions.addAll(excluded);
            included.stream().filter(path -> !newContents.contains(path)).forEach(restrictions::add);
            if (!categorySubfolders) {
                restrictions.addAll(categoryRoots);
            }
        }

        /** The nearest entry at or above the path, or null when there is none. */
        private Decision decide(Path path) {
            for (Path level = path; level != null; level = level.getParent()) {
                Kind kind = kindAt(level);
                if (kind != null) {
                    return new Decision(kind, level);
                }
            }
            return null;
        }

        /** The nearest entry strictly above the path, or null when there is none. */
        private Decision decideAbove(Path path) {
            Path parent = path.getParent();
            return parent == null ? null : decide(parent);
        }

        private Kind kindAt(Path level) {
            if (excluded.contains(level)) {
                return Kind.EXCLUDED;
            }
            if (included.contains(level)) {
                return newContents.contains(level) ? Kind.RECURSIVE : Kind.KNOWN_ONLY;
            }
            if (categoryRoots.contains(level)) {
                return categorySubfolders ? Kind.RECURSIVE : Kind.ONE_LEVEL;
            }
            return null;
        }

        private static boolean covers(Decision decision, Path path) {
            if (decision == null || decision.kind == Kind.EXCLUDED) {
                return false;
            }
            if (decision.at.equals(path)) {
                return true;
            }
            switch (decision.kind) {
                case RECURSIVE:
                    return true;
                case ONE_LEVEL:
                    return decision.at.equals(path.getParent());
                default:
                    return false;
            }
        }

        private boolean in(Path path) {
            return covers(decide(path), path);
        }

        /** Whether the entries above the path, ignoring any on the path itself, cover it. */
        private boolean coveredFromAbove(Path path) {
            return covers(decideAbove(path), path);
        }

        /** Whether an entry above the path covers it together with everything under it. */
        private boolean coveredRecursivelyFromAbove(Path path) {
            Decision above = decideAbove(path);
            return above != null && above.kind == Kind.RECURSIVE;
        }

        /** Whether the entry deciding the path also brings the path's direct contents in. */
        private boolean childrenIn(Path path) {
            Decision decision = decide(path);
            if (decision == null) {
                return false;
            }
            switch (decision.kind) {
                case RECURSIVE:
                    return true;
                case ONE_LEVEL:
                    return decision.at.equals(path);
                default:
                    return false;
            }
        }

        /** Whether the path is a direct child of an included path without new contents. */
        private boolean childOfKnownOnly(Path path) {
            Decision above = decideAbove(path);
            return above != null && above.kind == Kind.KNOWN_ONLY && above.at.equals(path.getParent());
        }

        private boolean hasNewContents(Path path) {
            Decision decision = decide(path);
            return covers(decision, path) && decision.kind == Kind.RECURSIVE;
        }

        private boolean hasRootStrictlyUnder(Path path) {
            return roots.stream().anyMatch(root -> root.startsWith(path) && !root.equals(path));
        }

        private boolean hasAnyRoot() {
            return !roots.isEmpty();
        }

        private boolean hasRestrictionAtOrUnder(Path path) {
            return restrictions.stream().anyMatch(entry -> entry.startsWith(path));
        }

        private boolean hasRestrictionStrictlyUnder(Path path) {
            return restrictions.stream().anyMatch(entry -> entry.startsWith(path) && !entry.equals(path));
        }
    }
}
