/*
 * Tests the rules of ScanDomainController on an absolute home folder. Each test builds a
 * controller over null, which behaves as an empty manual selection, or over a given ScanDomain. It
 * edits the domain with include, exclude and setIncludeNewContents, then checks isAllowed,
 * isIncluded and isExcluded. isAllowed is read as "the whole subtree is in", isIncluded as "this
 * path is scanned" and isExcluded as "enter it, but not all of it is in". Edits that need the
 * loaded children ask DOCS_LOADED. Round trips are checked with ScanDomains.areEqual against a
 * copy taken before the edit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.ScanDomain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The scan-domain rules that the Local Files panel, the manual-selection scan and the category
 * scans rest on: which paths a domain covers, and how ticking, unticking and "include new
 * contents" edit the manual selection.
 */
class ScanDomainControllerTest {

    /**
     * Every path is resolved against this root, so the strings kept in the domain's sets are
     * absolute.
     */
    private static final Path HOME = Paths.get("/home/user");

    private static Path path(String relative) {
        return HOME.resolve(relative);
    }

    /**
     * Each call makes a new LocalRoot, so selection properties read after updateSelectionState
     * belong only to the instance that was passed.
     */
    private static LocalRoot item(String relative) {
        return new LocalRoot(null, path(relative));
    }

    /** The browser side of the edits: the children of "docs" that have been loaded. */
    private static final FileBrowserController DOCS_LOADED = new FileBrowserController() {
        // Only knownChildren matters to these tests; the other two members are empty.
        @Override
        public ScanDomainController getDomainState() {
            return null;
        }

        @Override
        public void setScanDomain(ScanDomain scanDomain) {
        }

        @Override
        public List<String> knownChildren(String localRootPath) {
            // Paths are compared as strings, so only exactly docs has the children a.txt and
            // b.pdf; every other folder, docs/sub included, reports none.
            return localRootPath.equals(path("docs").toString())
                    ? Arrays.asList(path("docs/a.txt").toString(), path("docs/b.pdf").toString())
                    : Collections.emptyList();
        }
    };

    @Test
    void includedFolderCoversItsSubtreeExceptExclusionsAndWhatIsIncludedAgainBelowThem() {
        ScanDomainController controller = new ScanDomainController(null);
        controller.include(item("docs"));

        // An included folder covers any depth below it: docs/sub is allowed and docs/sub/c.txt is
        // included.
        assertTrue(controller.isAllowed(path("docs/sub")));
        assertTrue(controller.isIncluded(path("docs/sub/c.txt")));
        // An ancestor of an included folder must be entered, but is not itself in the domain.
        assertTrue(controller.isExcluded(HOME));
        assertFalse(controller.isAllowed(HOME));
        assertFalse(controller.isIncluded(HOME));
        assertFalse(controller.isIncluded(path("music")));
        // music is neither in the domain nor above anything in it, so it is not even entered.
        assertFalse(controller.isExcluded(path("music")));

        // After one exclusion below it, docs is still included but has to be entered rather than
        // taken whole.
        controller.exclude(item("docs/sub"), DOCS_LOADED);
        assertFalse(controller.isAllowed(path("docs")));
        assertTrue(controller.isExcluded(path("docs")));
        assertTrue(controller.isIncluded(path("docs")));
        assertFalse(controller.isIncluded(path("docs/sub/c.txt")));
        // Only the excluded folder itself is marked; its subtree is simply left out.
        assertFalse(controller.isExcluded(path("docs/sub/deeper")));
        assertTrue(controller.isAllowed(path("docs/other")));

        // Including a file under an exclusion brings back that file alone and leaves docs/sub
        // entered but not whole.
        controller.include(item("docs/sub/c.txt"));
        assertTrue(controller.isIncluded(path("docs/sub/c.txt")));
        assertFalse(controller.isIncluded(path("docs/sub/d.txt")));
        assertTrue(controller.isExcluded(path("docs/sub")));
    }

    @Test
    void tickingAgainWhatWasUntickedGivesBackTheEqualSelection() {
        ScanDomainController controller = new ScanDomainController(null);
        controller.include(item("docs"));
        ScanDomain baseline = ScanDomains.copy(controller.getScanDomain());

        controller.exclude(item("docs/a.txt"), DOCS_LOADED);
        // Unticking a.txt under the included docs records exactly one excluded subpath: the string
        // of docs/a.txt.
        assertEquals(new HashSet<>(List.of(path("docs/a.txt").toString())),
                controller.getScanDomain().getExcludedSubpaths());
        assertFalse(ScanDomains.areEqual(baseline, controller.getScanDomain()));
        // Ticking the same item removes that exclusion rather than adding an include, so the
        // domain equals the baseline again.
        controller.include(item("docs/a.txt"));
        assertTrue(ScanDomains.areEqual(baseline, controller.getScanDomain()));

        // Unticking an item that nothing above covers leaves no exclusion behind.
        controller.exclude(item("docs"), DOCS_LOADED);
        // docs was itself an included path, so excluding it empties both sets.
        assertTrue(controller.getScanDomain().getIncludedPaths().isEmpty());
        assertTrue(controller.getScanDomain().getExcludedSubpaths().isEmpty());
    }

    @Test
    void tickingLocalComputerIncludesEveryDriveAndUntickingItClearsTheSelection() {
        ScanDomainController controller = new ScanDomainController(null);
        controller.include(item("docs"));
        controller.exclude(item("docs/a.txt"), DOCS_LOADED);
        // The no-argument LocalRoot is the top node that the test name calls the local computer.
        LocalRoot localComputer = new LocalRoot();

        // Ticking the top node turns on its new contents: every drive is included.
        controller.setIncludeNewContents(localComputer, true, DOCS_LOADED);
        // get(0) requires the machine to list at least one drive.
        Path drive = CategoryHelper.listLocalDrives().get(0);
        assertTrue(controller.isAllowed(drive));
        // updateSelectionState writes selected and indeterminate on the item passed. Here it is
        // fully ticked, because every drive is in.
        controller.updateSelectionState(localComputer);
        assertTrue(localComputer.selectedProperty().get());
        assertFalse(localComputer.indeterminateProperty().get());

        // Unticking the top node clears the earlier docs selection too, leaving a fresh manual
        // selection.
        controller.exclude(localComputer, DOCS_LOADED);
        assertTrue(ScanDomains.areEqual(ScanDomains.newManualSelection(), controller.getScanDomain()));
    }

    @Test
    void newContentsOffKeepsOnlyTheKnownContentsAndOnAgainRestoresTheFolder() {
        ScanDomainController controller = new ScanDomainController(null);
        controller.include(item("docs"));
        ScanDomain baseline = ScanDomains.copy(controller.getScanDomain());

        // With new contents off, docs keeps only what DOCS_LOADED knows: a.txt is in, and a file
        // added later is not.
        controller.setIncludeNewContents(item("docs"), false, DOCS_LOADED);
        assertTrue(controller.isIncluded(path("docs")));
        assertTrue(controller.isIncluded(path("docs/a.txt")));
        assertFalse(controller.isIncluded(path("docs/added-later.txt")));
        assertFalse(controller.isAllowed(path("docs")));
        assertTrue(controller.isExcluded(path("docs")));
        LocalRoot docs = item("docs");
        controller.updateSelectionState(docs);
        assertTrue(docs.selectedProperty().get());
        // includeNewContentsProperty holds 0 when the folder's new contents are off and 1 when
        // they are on.
        assertEquals(0, docs.includeNewContentsProperty().get());

        controller.setIncludeNewContents(item("docs"), true, DOCS_LOADED);
        // Switching new contents back on restores exactly the state before it was switched off.
        assertTrue(ScanDomains.areEqual(baseline, controller.getScanDomain()));
    }

    @Test
    void aKnownChildLeftOutOfAFolderWithoutNewContentsMarksTheFolderAndStaysOut() {
        ScanDomainController controller = new ScanDomainController(null);
        controller.include(item("docs"));
        controller.setIncludeNewContents(item("docs"), false, DOCS_LOADED);
        // Excluding a known child of a folder without new contents marks the folder as both
        // selected and indeterminate.
        controller.exclude(item("docs/b.pdf"), DOCS_LOADED);

        LocalRoot docs = item("docs");
        controller.updateSelectionState(docs);
        assertTrue(docs.selectedProperty().get());
        assertTrue(docs.indeterminateProperty().get());

        // New contents on again: what was added later joins, the child left out stays out.
        controller.setIncludeNewContents(item("docs"), true, DOCS_LOADED);
        // Turning new contents back on admits unknown files, while b.pdf keeps its exclusion.
        assertTrue(controller.isIncluded(path("docs/added-later.txt")));
        assertFalse(controller.isIncluded(path("docs/b.pdf")));
        controller.updateSelectionState(docs);
        assertTrue(docs.indeterminateProperty().get());
        assertEquals(1, docs.includeNewContentsProperty().get());
    }

    @Test
    void newContentsOnAndOffAgainGivesBackTheSelectionOfAFolderWithAFileAddedSinceTheSave() {
        // Saved with docs kept to its known contents, a.txt: b.pdf was added since.
        ScanDomain saved = TestSupport.selectionOf(path("docs/a.txt"));
        // docs is included but not in the new-contents set, so it is limited to its known
        // contents, a.txt.
        saved.getIncludedPaths().add(path("docs").toString());
        // The controller gets a copy, so saved stays as it was for the final comparison.
        ScanDomainController controller = new ScanDomainController(ScanDomains.copy(saved));
        controller.setIncludeNewContents(item("docs"), true, DOCS_LOADED);
        // b.pdf is known to the browser now but was not in the saved selection, and it stays out
        // when new contents turn on.
        assertFalse(controller.isIncluded(path("docs/b.pdf")));
        controller.setIncludeNewContents(item("docs"), false, DOCS_LOADED);
        assertTrue(ScanDomains.areEqual(saved, controller.getScanDomain()));

        // A child that the user left out stays excluded through the same two steps.
        controller.exclude(item("docs/a.txt"), DOCS_LOADED);
        // The snapshot holds the exclusion of a.txt, which has to survive the on-off pair.
        ScanDomain leftOut = ScanDomains.copy(controller.getScanDomain());
        controller.setIncludeNewContents(item("docs"), true, DOCS_LOADED);
        controller.setIncludeNewContents(item("docs"), false, DOCS_LOADED);
        assertTrue(ScanDomains.areEqual(leftOut, controller.getScanDomain()));
    }

    @Test
    void newContentsOnForAFolderOutsideTheSelectionIncludesItWhole() {
        ScanDomainController controller = new ScanDomainController(null);
        // Turning new contents off for a folder outside the selection adds nothing.
        controller.setIncludeNewContents(item("music"), false, DOCS_LOADED);
        assertTrue(controller.getScanDomain().getIncludedPaths().isEmpty());

        // Turning them on for such a folder includes it whole.
        controller.setIncludeNewContents(item("music"), true, DOCS_LOADED);
        assertTrue(controller.isAllowed(path("music")));
    }

    @Test
    void selectionStateMarksAncestorsOfTickedItemsAndTickedFoldersWithSomethingLeftOut() {
        ScanDomainController controller = new ScanDomainController(null);
        controller.include(item("docs/sub"));
        // DOCS_LOADED knows no children of docs/sub, so this exclusion cannot rely on loaded
        // children.
        controller.exclude(item("docs/sub/c.txt"), DOCS_LOADED);

        LocalRoot docs = item("docs");
        LocalRoot sub = item("docs/sub");
        LocalRoot file = item("docs/sub/c.txt");
        // updateSelectionState is called only for docs, so the states checked on sub and file come
        // from applyToChildren.
        controller.applyToChildren(docs, Arrays.asList(sub, file));
        controller.updateSelectionState(docs);
        assertFalse(docs.selectedProperty().get());
        // docs is not ticked but is indeterminate, because something below it is ticked.
        assertTrue(docs.indeterminateProperty().get());
        assertTrue(sub.selectedProperty().get());
        // sub is ticked with new contents on, and is indeterminate because c.txt is left out.
        assertTrue(sub.indeterminateProperty().get());
        assertEquals(1, sub.includeNewContentsProperty().get());
        assertFalse(file.selectedProperty().get());
        assertFalse(file.indeterminateProperty().get());
    }

    @Test
    void categoryRootCoversItsDirectContentsOrWithSubfoldersEverythingUnderIt() {
        ScanDomain category = new ScanDomain();
        // A category domain names scan roots instead of manual included paths.
        category.setScanRoots(new HashSet<>(List.of(path("docs").toString())));
        ScanDomainController oneLevel = new ScanDomainController(category);
        // Without subfolders a root is entered but not whole: its direct files are in, and
        // docs/sub is not even entered.
        assertFalse(oneLevel.isAllowed(path("docs")));
        assertTrue(oneLevel.isExcluded(path("docs")));
        assertTrue(oneLevel.isIncluded(path("docs/a.txt")));
        assertFalse(oneLevel.isIncluded(path("docs/sub/c.txt")));
        assertFalse(oneLevel.isExcluded(path("docs/sub")));

        category.setIncludeScanRootsSubfolders(true);
        // A second controller is built over the same ScanDomain after the subfolder flag is set,
        // and it covers the whole subtree.
        ScanDomainController recursive = new ScanDomainController(category);
        assertTrue(recursive.isAllowed(path("docs/sub")));
        assertTrue(recursive.isIncluded(path("docs/sub/c.txt")));
    }
}
