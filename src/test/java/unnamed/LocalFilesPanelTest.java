/*
 * Drives the Local Files panel of the console window on the JavaFX thread against a service
 * started as a separate process, reaching it through the console client and, in one test, a second
 * message bus. The one-time setup builds a sample folder tree, starts the service and the console,
 * and keeps the found file browser and its parent panel in static fields that every test and
 * helper shares. Before each test the panel is shown and Reset discards unsaved edits, but
 * whatever a test saves or sends to the service stays in the saved selection for the tests after
 * it. Helpers wrap scene-graph access in TestSupport.onFx.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.backup.localmessaging.NewBackupLocationMessage;
import com.ralvotec.behavior.messaging.MessageBus;
import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Local Files panel of the console window, used as a user does, against a service process:
 * browsing, ticking, Check Quota, Save, Reset and the unsaved-changes prompt, and a new backup
 * location sent to the service.
 */
class LocalFilesPanelTest {

    /**
     * The service's port, used by the console client and by the message bus of the other program
     * in the last test.
     */
    private static int port;
    private static Process service;
    private static BackupServiceClient client;
    private static Path dataDirectory;
    private static Path sample;
    private static LocalFileBrowser browser;
    /**
     * The browser's parent, searched for the Save, Reset and Check Quota buttons and the quota
     * bar.
     */
    private static Parent panel;

    @BeforeAll
    static void openTheLocalFilesPanel() throws Exception {
        port = TestSupport.freePort();
        // No secret: no scheduled backup holds the scan lock while the test runs.
        dataDirectory = TestSupport.dataDirectory("local-files", port, TestSupport.freePort(), "storage.secret=");
        // Deleted before being filled so that leftovers, such as the pics/added.jpg a test writes,
        // cannot change the counts and sizes the tests expect.
        sample = dataDirectory.resolveSibling("local-files-sample");
        TestSupport.delete(sample);
        // Empty folders: .hiddendir is the hidden folder the address bar must refuse, and music is
        // a location sent to the service in the last test.
        Files.createDirectories(sample.resolve(".hiddendir"));
        Files.createDirectories(sample.resolve("music"));
        TestSupport.sample(sample.resolve("docs/a.txt"), 5);
        TestSupport.sample(sample.resolve("docs/b.pdf"), 1000);
        TestSupport.sample(sample.resolve("docs/sub/c.txt"), 300);
        TestSupport.sample(sample.resolve("pics/p.jpg"), 2048);
        TestSupport.sample(sample.resolve("pics/q.jpg"), 100);
        // A hidden file, expected to appear only when a domain includes hidden contents.
        TestSupport.sample(sample.resolve(".hidden.txt"), 7);
        service = TestSupport.startService(dataDirectory, port);
        client = TestSupport.connectConsole(port);
        TestSupport.startFx();
        TestSupport.openConsole();
        TestSupport.onFx(() -> {
            // Found once on the FX thread; the lambda's result is unused, so it returns null.
            browser = TestSupport.find(ConsoleWindow.getStage().getScene().getRoot(), LocalFileBrowser.class,
                    b -> true);
            panel = browser.getParent();
            return null;
        });
    }

    @AfterAll
    static void stopService() throws Exception {
        TestSupport.stop(service);
    }

    @BeforeEach
    void showTheSavedSelection() throws Exception {
        TestSupport.onFx(() -> {
            // Reset runs after showing the panel, so each test starts from the saved selection;
            // saved changes are not undone here.
            navigationButton("Local Files").fire();
            button("Reset").fire();
            return null;
        });
    }

    @Test
    void treeListsTheDrivesAndFolderContentsAndTheAddressBarGoesOnlyWhereTheServiceAllows() throws Exception {
        TestSupport.onFx(() -> {
            // The top item is the computer, with one child per drive; the sample's drive root must
            // be among them.
            LocalRootTree.LocalRootItem top = browser.getTree().getRootItem();
            assertEquals("Local Computer", LocalRootTree.displayName(top.getValue()));
            assertTrue(top.getChildren().stream()
                    .anyMatch(drive -> drive.getValue().getPath().equals(sample.getRoot())));
            return null;
        });

        goTo(sample.resolve("docs"));
        TestSupport.onFx(() -> {
            assertEquals(sample.resolve("docs"), browser.getTree().getSelectionModel().getSelectedItem()
                    .getValue().getPath());
            List<LocalRoot> shown = shownContents();
            LocalRoot file = shown.stream().filter(root -> root.getPath().endsWith("b.pdf")).findFirst().get();
            assertEquals(1000, file.getSize());
            assertFalse(file.getBackedUp());
            // Three entries: a.txt, b.pdf and the folder sub; sub/c.txt is inside sub and not
            // listed here.
            assertEquals(3, shown.size());
            // Hidden files are left out by default, and operating-system folders too.
            assertNull(browser.getTree().findItem(sample.resolve(".hidden.txt").toString()));
            assertNull(browser.getTree().findItem("/usr"));
            return null;
        });

        // Both targets are refused, a hidden folder and a path that does not exist, so the tree
        // selection stays on docs.
        goTo(sample.resolve(".hiddendir"));
        goTo(sample.resolve("missing"));
        TestSupport.onFx(() -> {
            assertEquals(sample.resolve("docs"), browser.getTree().getSelectionModel().getSelectedItem()
                    .getValue().getPath());
            assertNull(browser.getTree().findItem(sample.resolve(".hiddendir").toString()));
            return null;
        });

        // The service-side checks run on a domain that allows hidden contents; operating-system
        // folders stay refused until that flag is set too.
        ScanDomain withHidden = ScanDomains.copy(client.getManualSelection());
        withHidden.setIncludingHiddenContents(true);
        assertTrue(client.getChildrenInDomain(new LocalRoot(null, sample), withHidden).stream()
                .anyMatch(child -> child.getPath().endsWith(".hidden.txt")));
        assertTrue(client.isPathValid(sample.resolve(".hiddendir").toString(), withHidden));
        assertFalse(client.isPathValid("/usr/bin", withHidden));
        withHidden.setIncludingOSContents(true);
        assertTrue(client.isPathValid("/usr/bin", withHidden));
        // The temporary folder holds the service's own shadow copies and chunks: never browsed.
        assertFalse(client.isPathValid(System.getProperty("java.io.tmpdir"), withHidden));
    }

    @Test
    void tickingAndNewContentsChangeTheMarksOfParentsAndChildrenAndUndoingClearsUnsavedChanges()
            throws Exception {
        goTo(sample.resolve("docs"));
        TestSupport.onFx(() -> {
            LocalRoot docs = root(sample.resolve("docs"));
            LocalRoot file = root(sample.resolve("docs/b.pdf"));
            // Ticking docs makes its ancestors up to the computer indeterminate, ticks its files,
            // turns its new-contents flag to 1 and enables Save.
            docs.selectedProperty().set(true);
            assertTrue(browser.getTree().getRootItem().getValue().indeterminateProperty().get());
            assertTrue(root(sample).indeterminateProperty().get());
            assertTrue(file.selectedProperty().get());
            assertEquals(1, docs.includeNewContentsProperty().get());
            assertFalse(button("Save").isDisabled());

            // One child unticked: docs stays selected but becomes indeterminate.
            file.selectedProperty().set(false);
            assertTrue(docs.selectedProperty().get());
            assertTrue(docs.indeterminateProperty().get());

            // Without new contents, the known child left out still marks the folder.
            docs.includeNewContentsProperty().set(0);
            assertTrue(docs.selectedProperty().get());
            assertTrue(docs.indeterminateProperty().get());
            assertTrue(root(sample.resolve("docs/a.txt")).selectedProperty().get());
            assertFalse(file.selectedProperty().get());
            // Restored so the steps below start from a folder that takes new contents again.
            docs.includeNewContentsProperty().set(1);

            file.selectedProperty().set(true);
            assertFalse(docs.indeterminateProperty().get());
            // Unticking docs unticks its files, and since the selection now matches the saved one,
            // Save is disabled again.
            docs.selectedProperty().set(false);
            assertFalse(file.selectedProperty().get());
            assertTrue(button("Save").isDisabled());
            return null;
        });
    }

    @Test
    void checkQuotaScansTheEditedSelectionAndSaveStoresItForTheNextLoad() throws Exception {
        goTo(sample.resolve("pics"));
        TestSupport.onFx(() -> {
            // The edit leaves only pics/q.jpg (100 bytes): p.jpg (2048) is unticked and new
            // contents are off.
            root(sample.resolve("pics")).selectedProperty().set(true);
            root(sample.resolve("pics/p.jpg")).selectedProperty().set(false);
            root(sample.resolve("pics")).includeNewContentsProperty().set(0);
            return null;
        });
        // Added after new contents were turned off: not in the selection.
        Files.write(sample.resolve("pics/added.jpg"), new byte[50]);
        // The quota bar is looked up after Check Quota fires, on the FX thread.
        QuotaProgressBar quotaBar = TestSupport.onFx(() -> {
            button("Check Quota").fire();
            return TestSupport.find(panel, QuotaProgressBar.class, b -> true);
        });
        Label quotaLabel = (Label) quotaBar.getChildren().stream().filter(Label.class::isInstance).findFirst().get();
        // The label's prefix tells which selection the finished scan used: the edited manual
        // selection here, the saved backup set later.
        TestSupport.waitUntil(() -> quotaLabel.getText().startsWith(QuotaStatus.MANUAL_SELECTION.getLabel()), 20_000);
        QuotaImpact impact = quotaBar.getQuotaImpact();
        // Pending and added sizes are summed because the split depends on what is already in the
        // backup set; the total is q.jpg alone, without added.jpg (50) or p.jpg.
        assertEquals(100, impact.getPendingUploadSize() + impact.getAddedSize());

        TestSupport.onFx(() -> {
            button("Save").fire();
            return null;
        });
        // Save asks for confirmation; once answered, the selection is written to
        // manual_selection.json in the data directory.
        TestSupport.answerDialog("OK");
        TestSupport.waitUntil(() -> Files.exists(dataDirectory.resolve("manual_selection.json")), 10_000);
        ScanDomain saved = client.getManualSelection();
        assertTrue(saved.getIncludedPaths().contains(sample.resolve("pics").toString()));
        assertFalse(saved.getNewContentsPaths().contains(sample.resolve("pics").toString()));
        // The saved domain's rules are checked locally: q.jpg included, p.jpg excluded.
        ScanDomainController savedRules = new ScanDomainController(saved);
        assertTrue(savedRules.isIncluded(sample.resolve("pics/q.jpg")));
        assertFalse(savedRules.isIncluded(sample.resolve("pics/p.jpg")));
        // Save disables once the saved selection is loaded back; navigating again then shows it in
        // the tree.
        TestSupport.waitUntil(() -> button("Save").isDisabled(), 10_000);
        goTo(sample.resolve("pics"));
        TestSupport.onFx(() -> {
            assertTrue(root(sample.resolve("pics/q.jpg")).selectedProperty().get());
            assertEquals(0, root(sample.resolve("pics")).includeNewContentsProperty().get());
            return null;
        });

        // Without changes, Check Quota scans the saved backup set and shows what it holds.
        TestSupport.onFx(() -> {
            button("Check Quota").fire();
            return null;
        });
        TestSupport.waitUntil(() -> quotaLabel.getText().startsWith(QuotaStatus.BACKUP_SET.getLabel()), 20_000);
        impact = quotaBar.getQuotaImpact();
        // Same 100 bytes as before Save, since the saved backup set is the edited selection.
        assertEquals(100, impact.getPendingUploadSize() + impact.getAddedSize());
    }

    @Test
    void resetAndTheUnsavedChangesPromptDiscardTheEditsOrStay() throws Exception {
        // Reset with an edit pending must leave the root unticked after the tree is reloaded.
        goTo(sample);
        TestSupport.onFx(() -> {
            root(sample).selectedProperty().set(true);
            button("Reset").fire();
            assertTrue(button("Save").isDisabled());
            return null;
        });
        goTo(sample);
        TestSupport.onFx(() -> {
            assertFalse(root(sample).selectedProperty().get());
            root(sample).selectedProperty().set(true);
            return null;
        });

        // Posted with runLater without waiting, so the test thread stays free to answer the prompt
        // that leaving with unsaved changes raises.
        Platform.runLater(() -> navigationButton("Categories").fire());
        TestSupport.answerDialog("Stay");
        TestSupport.onFx(() -> {
            // Stay keeps the panel on screen with the edit intact.
            assertTrue(panel.isVisible());
            assertTrue(root(sample).selectedProperty().get());
            return null;
        });
        Platform.runLater(() -> navigationButton("Categories").fire());
        // Discard Changes lets the navigation go through; back on Local Files the saved selection
        // shows and Save is disabled.
        TestSupport.answerDialog("Discard Changes");
        TestSupport.waitUntil(() -> !panel.isVisible(), 10_000);
        TestSupport.onFx(() -> {
            navigationButton("Local Files").fire();
            assertTrue(button("Save").isDisabled());
            return null;
        });
        goTo(sample);
        TestSupport.onFx(() -> {
            assertFalse(root(sample).selectedProperty().get());
            return null;
        });
    }

    @Test
    void newBackupLocationsSentByAnotherProgramBecomeRootsOfTheSavedSelectionOneBesideTheOther() throws Exception {
        // A separate bus on the service's port acts as another program sending backup locations.
        MessageBus otherProgram = new MessageBus();
        otherProgram.connect(port, "Backup Location Sender");
        otherProgram.sendMessage(new NewBackupLocationMessage(sample.resolve("music").toString()));
        otherProgram.sendMessage(new NewBackupLocationMessage(sample.resolve("pics").toString()));
        // Waits until both sent paths are among the saved selection's new-contents roots.
        TestSupport.waitUntil(() -> client.getManualSelection().getNewContentsPaths()
                .containsAll(List.of(sample.resolve("music").toString(), sample.resolve("pics").toString())), 10_000);
        ScanDomainController saved = new ScanDomainController(client.getManualSelection());
        // music/song.mp3 does not exist; the check is on the rules only, so a future file under
        // either root is allowed.
        assertTrue(saved.isAllowed(sample.resolve("music/song.mp3")));
        assertTrue(saved.isAllowed(sample.resolve("pics/q.jpg")));
    }

    private static void goTo(Path path) throws Exception {
        TestSupport.onFx(() -> {
            // Navigates through the browser's address bar on the FX thread.
            TestSupport.goTo(browser, path);
            return null;
        });
    }

    private static LocalRoot root(Path path) {
        // Only works for paths whose tree items are loaded, which is why tests navigate with goTo
        // before calling it.
        return browser.getTree().findItem(path.toString()).getValue();
    }

    @SuppressWarnings("unchecked")
    private static List<LocalRoot> shownContents() {
        // The first TableView in the content view lists the selected folder's entries.
        TableView<TreeItem<LocalRoot>> table = TestSupport.find(browser.getContentView(), TableView.class, t -> true);
        return table.getItems().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    private static Button button(String text) {
        // Searches only the panel, where the panel's own buttons live.
        return TestSupport.button(panel, text);
    }

    private static Button navigationButton(String text) {
        // Searches the whole window, since the navigation buttons lie outside the panel.
        return TestSupport.button(ConsoleWindow.getStage().getScene().getRoot(), text);
    }
}
