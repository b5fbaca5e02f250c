/*
 * Checks how the console follows the events of a real backup: the labels and Backup Now button of
 * the status window, and the Backup, Pause, Check Quota and browser controls of the main window's
 * panels. One service process, one HeldStorage, the console and its status window are set up once
 * for all tests. Each test holds the storage to keep a backup at the sample file, and after each
 * test the storage is released. The helpers find labels and buttons by walking the scene graph.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.backup.localmessaging.events.BackupEventMessage;
import com.ralvotec.backup.localmessaging.events.BackupEventMessageHandler;
import com.ralvotec.model.BackupEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The backup events as the console shows them: the console window of this JVM, built by
 * ConsoleWindow, against a service process that backs up one sample file of a custom category.
 * The storage port is served by a HeldStorage, so a backup stays at that file for as long as a
 * test needs, and fails when it is released.
 */
class BackupEventsConsoleTest {

    private static Process service;
    private static HeldStorage storage;
    private static BackupServiceClient client;
    private static Stage window;
    private static Stage statusWindow;

    @BeforeAll
    static void startServiceAndConsole() throws Exception {
        int port = TestSupport.freePort();
        int storagePort = TestSupport.freePort();
        Path dataDirectory = TestSupport.dataDirectory("backup-events", port, storagePort);
        // The sample category is prepared in the data directory before the service starts, and is
        // saved through the client once the categories have been reloaded.
        TestSupport.samplesCategory(dataDirectory, "backup-events-samples");
        // The HeldStorage listens on the storage port before the service is started.
        storage = new HeldStorage(storagePort);
        service = TestSupport.startService(dataDirectory, port);
        client = TestSupport.connectConsole(port);
        TestSupport.startFx();
        client.reloadCategories();
        assertTrue(TestSupport.saveSamplesCategory(client));
        window = TestSupport.openConsole();
        // The status window is opened through the console's Status button and kept for every test.
        TestSupport.onFx(() -> {
            button(window, "Status").fire();
            return null;
        });
        statusWindow = TestSupport.dialog("Backup Status");
    }

    @AfterEach
    void releaseTheUploads() throws Exception {
        storage.release();
        // Waiting for the in-progress flag to drop keeps the backup of one test from running into
        // the next.
        TestSupport.awaitOnFx(() -> !client.getBackupInProgressProperty().get(), 20_000);
    }

    @AfterAll
    static void stopServiceAndStorage() throws Exception {
        TestSupport.stop(service);
        storage.close();
    }

    @Test
    void eventsOfARunningBackupReachTheStatusWindowAndThePanelsFollowIt() throws Exception {
        storage.hold();
        TestSupport.onFx(() -> {
            button(statusWindow, "Backup Now").fire();
            return null;
        });
        // The current file shows a path only while a backup is in progress, so this waits until
        // the backup reaches the sample.
        awaitStatus("Current file:", "sample.bin");
        TestSupport.onFx(() -> {
            assertEquals("Backing up", status("State:"));
            // Backup Now is disabled through its binding to the service's in-progress property.
            assertTrue(button(statusWindow, "Backup Now").isDisabled());
            assertPanels(true);
            return null;
        });
        storage.release();
        TestSupport.awaitOnFx(() -> !client.getBackupInProgressProperty().get(), 20_000);
        // fxIdle lets the pending runLater updates of the last event reach the labels before they
        // are read.
        TestSupport.fxIdle();
        TestSupport.onFx(() -> {
            // The check uses startsWith because the state may carry a mark of the ended backup
            // after Idle.
            assertTrue(status("State:").startsWith("Idle"));
            assertNotEquals("Not scheduled", status("Next backup:"));
            assertEquals("-", status("Current file:"));
            assertFalse(button(statusWindow, "Backup Now").isDisabled());
            assertPanels(false);
            return null;
        });
    }

    @Test
    void backupNowTaskStartsABackupAndShowsTheDevicesUnavailableAlertWhenTheServiceRefuses() throws Exception {
        storage.hold();
        BackupNowTask first = new BackupNowTask();
        new Thread(first).start();
        TestSupport.awaitOnFx(() -> client.getBackupInProgressProperty().get(), 20_000);
        // Replies carry no request id: the second request waits until the first has its answer.
        first.get(20, TimeUnit.SECONDS);

        // A backup runs, so the service refuses a second one.
        new Thread(new BackupNowTask()).start();
        // The refusal appears as a dialog titled ERROR whose label carries the DEVICES_UNAVAILABLE
        // message, and OK closes it.
        Stage error = TestSupport.dialog("ERROR");
        TestSupport.onFx(() -> {
            assertTrue(nodes(error.getScene().getRoot()).anyMatch(node -> node instanceof Label
                    && ((Label) node).getText().equals(ConfirmationReason.DEVICES_UNAVAILABLE.getMessage())));
            button(error, "OK").fire();
            return null;
        });
    }

    @Test
    void failedMarkStaysUntilTheNextBackupStartAndTheConsoleIgnoresAnOlderEvent() throws Exception {
        storage.hold();
        new Thread(new BackupNowTask()).start();
        awaitStatus("Current file:", "sample.bin");
        storage.release();
        // The last event is the service's no-operation event, which the marker marks failed.
        awaitStatus("State:", "Idle (the last backup failed)");

        // An event with timestamp 1 is older than anything already shown, and it enters through
        // the console's message handler as if it came from the service.
        BackupEvent older = BackupEvent.startBackup();
        older.setEventTimestamp(1);
        new BackupEventMessageHandler().handle(null, new BackupEventMessage(older));
        TestSupport.fxIdle();
        TestSupport.onFx(() -> {
            // Neither the state label nor the in-progress flag may follow the older start event.
            assertEquals("Idle (the last backup failed)", status("State:"));
            assertFalse(client.getBackupInProgressProperty().get());
            return null;
        });

        storage.hold();
        new Thread(new BackupNowTask()).start();
        awaitStatus("Current file:", "sample.bin");
        TestSupport.onFx(() -> {
            // The exact text, with no suffix, shows that the new start has cleared the failed
            // mark.
            assertEquals("Backing up", status("State:"));
            return null;
        });
    }

    /**
     * Backup and Pause share a cell in each panel: the one that applies is in front and enabled,
     * and Check Quota and the browsers are disabled while a backup runs.
     */
    private static void assertPanels(boolean running) {
        for (Button pause : buttons(window, "Pause")) {
            assertEquals(running, inFront(pause));
            assertEquals(!running, pause.isDisabled());
        }
        for (Button backup : buttons(window, "Backup")) {
            assertEquals(!running, inFront(backup));
            assertEquals(running, backup.isDisabled());
        }
        // The window has two Check Quota buttons and two browsers, one of each per panel.
        assertEquals(2, buttons(window, "Check Quota").size());
        buttons(window, "Check Quota").forEach(check -> assertEquals(running, check.isDisabled()));
        List<Node> browsers = nodes(window.getScene().getRoot())
                .filter(node -> node instanceof CategoriesBrowser || node instanceof LocalFileBrowser)
                .collect(Collectors.toList());
        assertEquals(2, browsers.size());
        browsers.forEach(browser -> assertEquals(running, browser.isDisabled()));
    }

    private static boolean inFront(Node node) {
        // JavaFX draws the last child of a parent on top, so the last node of the shared cell is
        // the one in front.
        List<Node> cell = node.getParent().getChildrenUnmodifiable();
        return cell.get(cell.size() - 1) == node;
    }

    private static void awaitStatus(String name, String ending) throws InterruptedException {
        TestSupport.awaitOnFx(() -> status(name).endsWith(ending), 20_000);
    }

    /**
     * The value the status window shows beside the name.
     */
    private static String status(String name) {
        // The window's root is the grid, and each addRow put a name label directly before its
        // value label, so the value is the next child.
        List<Node> grid = statusWindow.getScene().getRoot().getChildrenUnmodifiable();
        for (int index = 0; index < grid.size(); index++) {
            if (grid.get(index) instanceof Label && ((Label) grid.get(index)).getText().equals(name)) {
                return ((Label) grid.get(index + 1)).getText();
            }
        }
        throw new AssertionError("No " + name);
    }

    private static Button button(Stage stage, String text) {
        return buttons(stage, text).get(0);
    }

    private static List<Button> buttons(Stage stage, String text) {
        return nodes(stage.getScene().getRoot())
                .filter(node -> node instanceof Button && ((Button) node).getText().equals(text))
                .map(node -> (Button) node).collect(Collectors.toList());
    }

    private static Stream<Node> nodes(Node node) {
        // Streams the node and then all its descendants depth-first, so a search reaches every
        // control in a window.
        return Stream.concat(Stream.of(node), node instanceof Parent
                ? ((Parent) node).getChildrenUnmodifiable().stream().flatMap(BackupEventsConsoleTest::nodes)
                : Stream.empty());
    }
}
