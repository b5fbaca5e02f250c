/*
 * Exercises the Categories panel of the console window opened in this JVM against a separate
 * service process. It finds controls in the scene graph and fires them on the FX thread, then
 * checks the browser's lists, the panel's buttons and quota label, and rows read straight from the
 * service's SQLite database. Setup writes small sample folders, each with a custom category
 * definition over it. Before each test the backup set is saved empty and the panel reloaded; after
 * each test Reset drops whatever is still unsaved. Modal dialogs are found by title and answered
 * through press().
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableCell;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Categories panel as a user works it: the console window of this JVM, built by
 * ConsoleWindow, against a service process whose data directory holds custom categories over
 * small sample folders, so that every scan stays small.
 */
class CategoriesPanelTest {

    /**
     * Names as the browser's check boxes and the categories table show the custom categories
     * defined in setup; the definition with name=Notes appears as NOTES.
     */
    private static final String NOTES = " * Notes (Custom)";
    private static final String PICS = " * Pics (Custom)";
    private static final String OLD = " * Old (Custom)";
    private static final String BULK = " * Bulk (Custom)";

    private static Process service;
    private static Path dataDirectory;
    private static Path samples;
    private static BackupServiceClient client;
    private static Stage window;

    @BeforeAll
    static void startServiceAndConsole() throws Exception {
        // The service's port; the data directory also gets a second free port, for the storage.
        int port = TestSupport.freePort();
        dataDirectory = TestSupport.dataDirectory("categories-panel", port, TestSupport.freePort());
        samples = dataDirectory.resolveSibling("categories-panel-samples");
        TestSupport.delete(samples);
        // Sizes add up to plain totals: Notes holds 1000 + 2000 + 5000 = 8000 bytes in 3 files,
        // Pics 300 + 700 = 1000 bytes in 2, Old 10 bytes.
        sample("notes/note1.txt", 1000);
        sample("notes/note2.txt", 2000);
        sample("notes/report.txt", 5000);
        sample("pics/a.jpg", 300);
        sample("pics/b.jpg", 700);
        sample("old/x.txt", 10);
        // Bulk stays empty except during the cancel test, so scans that include it stay cheap.
        Files.createDirectories(samples.resolve("bulk"));
        for (String name : Arrays.asList("notes", "pics", "old", "bulk")) {
            // For "notes" this writes name=Notes, basefolder=<samples>/notes and recursive=1.
            TestSupport.categoryDefinition(dataDirectory, name, "name=" + Character.toUpperCase(name.charAt(0))
                    + name.substring(1) + "\nbasefolder=" + samples.resolve(name) + "\nrecursive=1\n");
        }
        // Order: the service process first, then the console client connects to it, then FX starts
        // and the console window opens on that client.
        service = TestSupport.startService(dataDirectory, port);
        client = TestSupport.connectConsole(port);
        TestSupport.startFx();
        window = TestSupport.openConsole();
    }

    @AfterAll
    static void stopService() throws Exception {
        TestSupport.stop(service);
    }

    @BeforeEach
    void startWithNothingSaved() throws Exception {
        // No names means an empty backup set is saved, so each test starts with every category
        // excluded and nothing unsaved.
        saveAndReload();
    }

    @AfterEach
    void discardChanges() throws Exception {
        // Reset is enabled only when a test left unsaved changes; firing it puts the panel back to
        // the saved set for the next test.
        TestSupport.onFx(() -> {
            Button reset = panelButton("Reset");
            if (!reset.isDisabled()) {
                reset.fire();
            }
            return null;
        });
    }

    @Test
    void browserListsTheServiceCategoriesAndIncludingOrExcludingMarksUnsavedChanges() throws Exception {
        TestSupport.onFx(() -> {
            // With nothing saved, every category that has a css class in the database is listed as
            // excluded, in the order the query returns them.
            assertEquals(strings("select category_name from categories where category_css_class is not null"),
                    names(browser().getExcludedCategories()));
            assertTrue(panelButton("Save").isDisabled());
            tick(NOTES);
            assertFalse(panelButton("Reset").isDisabled());
            assertFalse(panelButton("Save").isDisabled());
            // Ticking the same box again returns to the saved state, so Save is disabled once
            // more.
            tick(NOTES);
            assertTrue(panelButton("Save").isDisabled());
            return null;
        });
        saveAndReload(NOTES);
        TestSupport.onFx(() -> {
            assertEquals(Arrays.asList(NOTES), names(browser().getIncludedCategories()));
            // After Notes is saved, unticking it is a change again and enables Reset.
            tick(NOTES);
            assertFalse(panelButton("Reset").isDisabled());
            return null;
        });
    }

    @Test
    void checkQuotaWithUnsavedChangesScansTheChosenCategoriesBehindTheStorageCheckDialog() throws Exception {
        TestSupport.onFx(() -> {
            tick(NOTES);
            tick(PICS);
            return null;
        });
        checkQuota();
        // Notes and Pics together are 8000 + 1000 = 9000 bytes, which is 9000 / 1024 = 8.79 KB,
        // shown as 8.8 KB.
        awaitQuotaLabel("Categories quota: 8.8 KB to upload");
        TestSupport.onFx(() -> {
            assertEquals(3, included(NOTES).getFiles());
            assertEquals(8000, included(NOTES).getSize());
            assertEquals(2, included(PICS).getFiles());
            assertEquals(1000, included(PICS).getSize());
            // A check does not save, so Save stays enabled.
            assertFalse(panelButton("Save").isDisabled());
            return null;
        });
    }

    @Test
    void cancelOnTheStorageCheckDialogCancelsTheScan() throws Exception {
        // 10 folders of 1000 empty files make 10000 files, so the scan is still running when
        // Cancel is pressed.
        for (int folder = 0; folder < 10; folder++) {
            for (int file = 0; file < 1000; file++) {
                sample("bulk/" + folder + "/" + file + ".txt", 0);
            }
        }
        List<Boolean> locks = new ArrayList<>();
        // Records every change of the root's disabled state; the expected [true, false] means one
        // lock and one unlock.
        ChangeListener<Boolean> lockListener = (property, was, locked) -> locks.add(locked);
        try {
            TestSupport.onFx(() -> {
                window.getScene().getRoot().disabledProperty().addListener(lockListener);
                tick(BULK);
                panelButton("Check Quota").fire();
                return null;
            });
            Stage checking = TestSupport.dialog("CHECKING STORAGE");
            // Cancel is pressed only once the service has marked Bulk as pending, which shows the
            // scan has begun.
            TestSupport.waitUntil(() -> count("select category_is_in_pending_backupset from categories"
                    + " where category_name = '" + BULK + "'") == 1, 20_000);
            press(checking, "Cancel");
            // The window is locked until the service has stopped the scan; a scan that ran to its
            // end would have put the 10000 files into the working copy by then.
            TestSupport.awaitOnFx(() -> locks.equals(Arrays.asList(true, false)), 20_000);
            // Fewer than 10000 rows in the working copy shows the scan stopped before its end.
            assertTrue(count("select count(*) from user_backup_set_files") < 10_000);
            TestSupport.onFx(() -> {
                assertTrue(quotaLabel().startsWith("Quota not checked"));
                assertEquals(0, included(BULK).getFiles());
                return null;
            });
        } finally {
            // Bulk is emptied and recreated so later scans that include it stay small.
            Platform.runLater(() -> window.getScene().getRoot().disabledProperty().removeListener(lockListener));
            TestSupport.delete(samples.resolve("bulk"));
            Files.createDirectories(samples.resolve("bulk"));
        }
    }

    @Test
    void checkQuotaWithoutUnsavedChangesScansTheBackupSetAsItStands() throws Exception {
        // Without unsaved changes Check Quota scans the saved set, and its rows land in
        // backup_set_files: the three Notes files.
        saveAndReload(NOTES);
        checkQuota();
        assertEquals(3, (long) TestSupport.onFx(() -> included(NOTES).getFiles()));
        assertEquals(8000, (long) TestSupport.onFx(() -> included(NOTES).getSize()));
        assertEquals(3, count("select count(*) from backup_set_files where is_removed_from_backup_set = 0"));
    }

    @Test
    void saveStoresTheSelectionWithItsPendingScanOnlyWhenItWasCheckedAndTheReloadedBrowserShowsIt() throws Exception {
        String filesInSet = "select count(*) from backup_set_files where is_removed_from_backup_set = 0";
        long before = count(filesInSet);
        checkQuotaAndSave(() -> {
            // The check covers Pics and Notes; unticking Notes afterwards makes the saved
            // selection Pics alone, which differs from what was checked.
            tick(PICS);
            tick(NOTES);
        }, () -> tick(NOTES));
        // Pics alone was not checked, so the scan of Notes and Pics is not taken over.
        assertEquals(before, count(filesInSet));
        assertEquals(Arrays.asList(PICS), strings("select category_name from categories where category_is_in_backupset = 1"));

        // Ticking Notes back and checking with no further change saves Pics and Notes with the
        // check's scan: 2 + 3 = 5 files.
        checkQuotaAndSave(() -> tick(NOTES), () -> { });
        // The scan of the check became the backup set, without another scan.
        assertEquals(5, count(filesInSet));

        client.reloadCategories();
        assertEquals(2, client.getIncludedCategories().size());
        // Switching panels reloads the browser, which must then match the client's freshly
        // reloaded list and show nothing unsaved.
        navigateAwayAndBack();
        TestSupport.onFx(() -> {
            assertEquals(client.getIncludedCategories(), browser().getIncludedCategories());
            assertTrue(panelButton("Save").isDisabled());
            return null;
        });
    }

    @Test
    void resetDiscardsTheChanges() throws Exception {
        TestSupport.onFx(() -> {
            tick(PICS);
            panelButton("Reset").fire();
            assertTrue(browser().getIncludedCategories().isEmpty());
            assertTrue(panelButton("Reset").isDisabled());
            assertTrue(panelButton("Save").isDisabled());
            return null;
        });
    }

    @Test
    void leavingThePanelOrClosingTheWindowWithUnsavedChangesAsksAndStaysWhenDeclined() throws Exception {
        TestSupport.onFx(() -> {
            tick(PICS);
            return null;
        });
        // Leaving through Local Files with an unsaved change raises the UNSAVED CHANGES dialog;
        // Stay keeps the panel.
        Platform.runLater(() -> TestSupport.button(window.getScene().getRoot(), "Local Files").fire());
        press(TestSupport.dialog("UNSAVED CHANGES"), "Stay");
        // A close request sent to the window goes through the same dialog.
        Platform.runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        press(TestSupport.dialog("UNSAVED CHANGES"), "Stay");
        TestSupport.onFx(() -> {
            assertTrue(window.isShowing());
            assertTrue(categoriesPanel().isVisible());
            assertEquals(Arrays.asList(PICS), names(browser().getIncludedCategories()));
            assertFalse(panelButton("Save").isDisabled());
            return null;
        });
    }

    @Test
    void editorLoadsThePendingCategoriesFilesAndItsSearchFiltersThem() throws Exception {
        saveAndReload(NOTES);
        TestSupport.onFx(() -> {
            tick(NOTES);
            tick(PICS);
            browserButton("Edit Files").fire();
            return null;
        });
        // Notes is saved but unticked and Pics ticked, so the editor lists only the pending Pics
        // files: two items.
        TestSupport.awaitOnFx(() -> editor().getParent().isVisible() && editor().getRoot().getChildren().size() == 2, 20_000);
        TestSupport.onFx(() -> {
            assertEquals(Arrays.asList("a.jpg", "b.jpg"), editorFileNames());
            // "B.JP" still matches b.jpg, so the search ignores case.
            searchBox().setText("B.JP");
            assertEquals(Arrays.asList("b.jpg"), editorFileNames());
            // Cancel leaves the editor without saving anything.
            TestSupport.button(window.getScene().getRoot(), "Cancel").fire();
            return null;
        });
    }

    @Test
    void editorExclusionIsStoredAndALaterScanLeavesTheExcludedFileOut() throws Exception {
        saveAndReload(NOTES);
        openEditor(3);
        assertEquals(Arrays.asList("note1.txt", "note2.txt", "report.txt"), TestSupport.onFx(() -> editorFileNames()));
        // Unticking report.txt stores one row in excluded_files_by_category.
        saveEditorWith("report.txt", false);
        assertEquals(1, count("select count(*) from excluded_files_by_category where file_path like '%report.txt'"));

        checkQuota();
        assertEquals(2, (long) TestSupport.onFx(() -> included(NOTES).getFiles()));
        // The scan now leaves report.txt out: 2 files, 1000 + 2000 = 3000 bytes.
        assertEquals(3000, (long) TestSupport.onFx(() -> included(NOTES).getSize()));
        openEditor(3);
        // Ticking it back removes the exclusion row from the shared database.
        saveEditorWith("report.txt", true);
    }

    @Test
    void fileExcludedInThePendingEditorStaysListedUntickedOnceTheCategoryIsSavedAndTickingItTakesItBack()
            throws Exception {
        TestSupport.onFx(() -> {
            tick(PICS);
            return null;
        });
        // The editor opens on the pending Pics, with b.jpg unticked before Pics is saved.
        openEditor(2);
        saveEditorWith("b.jpg", false);
        TestSupport.onFx(() -> {
            panelButton("Save").fire();
            return null;
        });
        press(TestSupport.dialog("Information"), "OK");
        // Saving shows an Information dialog, then Save turns disabled once the save is done.
        TestSupport.awaitOnFx(() -> panelButton("Save").isDisabled(), 20_000);
        // A backup deletes the rows of the files that left the set, the excluded one among them.
        assertTrue(client.startBackup());
        TestSupport.waitUntil(() -> count("select count(*) from backup_set_files where file_path like '%b.jpg'") == 0, 20_000);
        // Waits for the backup to end so the service is idle for what follows.
        TestSupport.waitUntil(() -> !client.getBackupInProgressProperty().get(), 20_000);

        openEditor(2);
        // b.jpg is still listed unticked; ticking it removes the only exclusion row.
        saveEditorWith("b.jpg", true);
        assertEquals(0, count("select count(*) from excluded_files_by_category"));
        checkQuota();
        // Both Pics files are counted again once the exclusion is gone.
        assertEquals(2, (long) TestSupport.onFx(() -> included(PICS).getFiles()));
    }

    @Test
    void deletingACustomCategoryAnsweredNoKeepsItAndYesRemovesIt() throws Exception {
        // Fired through runLater because the WARNING! dialog it opens blocks until answered.
        Platform.runLater(() -> removeButton(OLD).fire());
        press(TestSupport.dialog("WARNING!"), "No");
        assertEquals(1, count("select count(*) from categories where category_name = '" + OLD + "'"));

        Platform.runLater(() -> removeButton(OLD).fire());
        press(TestSupport.dialog("WARNING!"), "Yes");
        TestSupport.awaitOnFx(() -> browser().getExcludedCategories().stream()
                .noneMatch(category -> OLD.equals(category.getName())), 20_000);
        assertEquals(0, count("select count(*) from categories where category_name = '" + OLD + "'"));
        // Waits for the console to unlock so the next test's clicks are not blocked.
        TestSupport.waitUntil(() -> !AppContext.INSTANCE.isUiLocked(), 20_000);
    }

    @Test
    void saveThatTheServiceRefusesShowsTheSaveFailedAlertAndUnlocksTheWindow() throws Exception {
        // A second connection holding an exclusive transaction on the service's database makes the
        // service's save fail.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + dataDirectory.resolve("backup.db"))) {
            lock.createStatement().execute("BEGIN EXCLUSIVE");
            TestSupport.onFx(() -> {
                tick(PICS);
                panelButton("Save").fire();
                return null;
            });
            Stage alert = TestSupport.dialog("ERROR");
            assertNotNull(TestSupport.find(alert.getScene().getRoot(), Label.class,
                    label -> "Your changes could not be saved.".equals(label.getText())));
            // The lock is released before the dialogs are answered; the Information dialog is
            // pressed first, then the error alert.
            lock.createStatement().execute("ROLLBACK");
            press(TestSupport.dialog("Information"), "OK");
            press(alert, "OK");
        }
        TestSupport.waitUntil(() -> !AppContext.INSTANCE.isUiLocked(), 20_000);
        // The refused save left no category in the backup set.
        assertEquals(0, count("select count(*) from categories where category_is_in_backupset = 1"));
    }

    // --- the console, found as a user sees it -------------------------------------------------

    private static CategoriesBrowser browser() {
        // The browser found under the window's root; the always-true filter takes the first
        // CategoriesBrowser.
        return TestSupport.find(window.getScene().getRoot(), CategoriesBrowser.class, node -> true);
    }

    private static CategoriesFilesEditor editor() {
        return TestSupport.find(window.getScene().getRoot(), CategoriesFilesEditor.class, node -> true);
    }

    private static SearchBox searchBox() {
        return TestSupport.find(window.getScene().getRoot(), SearchBox.class, node -> true);
    }

    /** The Categories panel: the first BorderPane above the browser. */
    private static Parent categoriesPanel() {
        Parent parent = browser().getParent();
        while (!(parent instanceof BorderPane)) {
            parent = parent.getParent();
        }
        return parent;
    }

    private static Button panelButton(String text) {
        return TestSupport.button(categoriesPanel(), text);
    }

    private static Button browserButton(String text) {
        return TestSupport.button(browser(), text);
    }

    private static Button removeButton(String category) {
        // The Remove button is looked up in the row that holds the category's check box.
        CheckBox row = TestSupport.find(browser(), CheckBox.class, box -> category.equals(box.getText()));
        return TestSupport.button(row.getParent(), "Remove");
    }

    private static String quotaLabel() {
        // The quota text is the first Label among the QuotaProgressBar's children.
        return TestSupport.find(categoriesPanel(), QuotaProgressBar.class, node -> true).getChildrenUnmodifiable()
                .stream().filter(Label.class::isInstance).map(label -> ((Label) label).getText()).findFirst().get();
    }

    private static void tick(String category) {
        // fire toggles the check box as a click would.
        TestSupport.find(browser(), CheckBox.class, box -> category.equals(box.getText())).fire();
    }

    private static Category included(String name) {
        // Throws if the category is not among the included ones.
        return browser().getIncludedCategories().stream().filter(category -> name.equals(category.getName()))
                .findFirst().get();
    }

    private static List<String> editorFileNames() {
        // Names are taken from the editor's top-level items and sorted, so the compared order does
        // not depend on the tree's.
        return editor().getRoot().getChildren().stream()
                .map(item -> Path.of(item.getValue().getPath()).getFileName().toString()).sorted()
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static CheckBox fileCheckBox(String fileName) {
        // Laying out first makes the cells for the rows exist, so the check box inside the cell
        // holding the file can be found.
        editor().layout();
        return TestSupport.find(editor(), CheckBox.class, box -> box.getParent() instanceof TreeTableCell
                && ((TreeTableCell<?, CategoryBackupSetFile>) box.getParent()).getItem().getPath().endsWith(fileName));
    }

    private static void openEditor(int files) throws Exception {
        TestSupport.onFx(() -> {
            browserButton("Edit Files").fire();
            return null;
        });
        // Waits for the editor to show the expected number of files, then calls TestSupport.fxIdle
        // before any cell is looked up.
        TestSupport.awaitOnFx(() -> editor().getParent().isVisible() && editor().getRoot().getChildren().size() == files, 20_000);
        TestSupport.fxIdle();
    }

    /** Ticks or unticks the file, which shows the other state, in the open editor and saves the change. */
    private static void saveEditorWith(String fileName, boolean ticked) throws Exception {
        TestSupport.onFx(() -> {
            CheckBox file = fileCheckBox(fileName);
            // Asserts the box shows the opposite state before it is toggled.
            assertEquals(!ticked, file.isSelected());
            file.fire();
            TestSupport.button(window.getScene().getRoot(), "Save Changes").fire();
            return null;
        });
        // The browser's parent turning visible again shows the editor has closed.
        TestSupport.awaitOnFx(() -> browser().getParent().isVisible(), 20_000);
    }

    /** Presses Check Quota and waits until its scan has ended, as the closing of its dialog shows. */
    private static void checkQuota() throws Exception {
        List<Stage> checking = new ArrayList<>();
        // Collects each CHECKING STORAGE stage as it opens; registering it before the click means
        // a dialog that opens and closes quickly is still seen.
        ListChangeListener<Window> dialogListener = change -> {
            while (change.next()) {
                change.getAddedSubList().stream().filter(added -> "CHECKING STORAGE".equals(((Stage) added).getTitle()))
                        .forEach(added -> checking.add((Stage) added));
            }
        };
        TestSupport.onFx(() -> {
            Window.getWindows().addListener(dialogListener);
            panelButton("Check Quota").fire();
            return null;
        });
        // The scan has ended once that dialog has appeared and then closed.
        TestSupport.awaitOnFx(() -> !checking.isEmpty() && !checking.get(0).isShowing(), 20_000);
        Platform.runLater(() -> Window.getWindows().removeListener(dialogListener));
    }

    /** Makes the changes, checks the quota, makes the further changes and saves. */
    private static void checkQuotaAndSave(Runnable changes, Runnable furtherChanges) throws Exception {
        TestSupport.onFx(() -> {
            changes.run();
            panelButton("Check Quota").fire();
            return null;
        });
        // Waits until the label shows a checked quota, meaning the scan has ended.
        awaitQuotaLabel("Categories quota");
        TestSupport.onFx(() -> {
            furtherChanges.run();
            panelButton("Save").fire();
            return null;
        });
        // Each save ends with an Information dialog that must be answered.
        press(TestSupport.dialog("Information"), "OK");
    }

    private static void navigateAwayAndBack() throws Exception {
        TestSupport.onFx(() -> {
            // Leaving for Local Files and coming back shows the panel reloaded from the service.
            TestSupport.button(window.getScene().getRoot(), "Local Files").fire();
            TestSupport.button(window.getScene().getRoot(), "Categories").fire();
            return null;
        });
    }

    private static void awaitQuotaLabel(String prefix) throws InterruptedException {
        TestSupport.awaitOnFx(() -> quotaLabel().startsWith(prefix), 20_000);
    }

    /** Presses a button of a modal dialog; the press is queued, since it returns from showAndWait. */
    private static void press(Stage dialog, String text) throws Exception {
        // The click is queued on the FX thread, then the call waits until the dialog has closed.
        Platform.runLater(() -> TestSupport.button(dialog.getScene().getRoot(), text).fire());
        TestSupport.awaitOnFx(() -> !dialog.isShowing(), 20_000);
    }

    // --- set-up through the service, and its database ------------------------------------------

    /** Saves the categories of the names as the backup set, and shows the panel reloaded. */
    private static void saveAndReload(String... names) throws Exception {
        List<String> chosen = Arrays.asList(names);
        // Reloading first gives the current list of available categories; the second reload makes
        // the client's lists match what was saved.
        client.reloadCategories();
        assertTrue(client.saveCategories(client.getAvailableCategories().stream()
                .filter(category -> chosen.contains(category.getName())).collect(Collectors.toList()), false));
        client.reloadCategories();
        navigateAwayAndBack();
    }

    private static List<String> names(List<Category> categories) {
        return categories.stream().map(Category::getName).collect(Collectors.toList());
    }

    private static long count(String sql) {
        // The first column of the first row.
        return Long.parseLong(strings(sql).get(0));
    }

    private static List<String> strings(String sql) {
        List<String> values = new ArrayList<>();
        // A new connection to the service's backup.db for each query; SQLException is rethrown
        // unchecked so lambdas passed to the wait helpers can call it.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataDirectory.resolve("backup.db"));
                ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                values.add(result.getString(1));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return values;
    }

    private static void sample(String relative, int size) throws Exception {
        // Writes a sample file of the given size in bytes under the samples folder.
        TestSupport.sample(samples.resolve(relative), size);
    }
}
