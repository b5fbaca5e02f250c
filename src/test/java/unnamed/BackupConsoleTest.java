/*
 * Drives the console's JavaFX window in this JVM against separately started storage and service
 * processes, then checks the results on disk, in the backup log and through the client. The three
 * tests run in a fixed order and share one setup: the first backs up the small folder and lets
 * that backup finish, the second pauses a backup of the big file from the dialog, and the third
 * starts and cancels one through the client alone.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.LocalRoot;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Backups started, paused and cancelled from the console window against a service process and
 * the storage stand-in. A file of 128 MB keeps a backup running long enough to stop it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupConsoleTest {

    private static Process storage;
    private static Process service;
    private static BackupServiceClient client;
    private static Path dataDirectory;
    private static Path storageRoot;
    private static Path small;
    private static Path big;
    private static LocalFileBrowser browser;

    @BeforeAll
    static void openTheConsole() throws Exception {
        int port = TestSupport.freePort();
        int storagePort = TestSupport.freePort();
        dataDirectory = TestSupport.dataDirectory("backup-console", port, storagePort);
        Path samples = dataDirectory.resolveSibling("backup-console-samples");
        storageRoot = dataDirectory.resolveSibling("backup-console-storage");
        // Folders left from an earlier run are removed first, so the storage existence checks
        // below see only this run's files.
        TestSupport.delete(samples);
        TestSupport.delete(storageRoot);
        small = Files.createDirectories(samples.resolve("small"));
        Files.write(small.resolve("a.txt"), "the plain text of a".getBytes());
        Files.write(small.resolve("b.txt"), "the plain text of b".getBytes());
        big = Files.createDirectories(samples.resolve("big"));
        // 128 writes of a 1,048,576-byte zero block make 134,217,728 bytes.
        try (OutputStream out = Files.newOutputStream(big.resolve("big.bin"))) {
            byte[] megabyte = new byte[1 << 20];
            for (int i = 0; i < 128; i++) {
                out.write(megabyte);
            }
        }
        // Storage starts before the service, and the service before the client connects to its
        // port; the FX toolkit runs before the console opens.
        storage = TestSupport.startStorage(storageRoot, storagePort);
        service = TestSupport.startService(dataDirectory, port);
        client = TestSupport.connectConsole(port);
        TestSupport.startFx();
        TestSupport.openConsole();
        // The browser is looked up once here, and the Local Files button brings its panel forward
        // for tickAndPressBackup.
        TestSupport.onFx(() -> {
            browser = TestSupport.find(ConsoleWindow.getStage().getScene().getRoot(), LocalFileBrowser.class,
                    b -> true);
            button("Local Files").fire();
            return null;
        });
    }

    @AfterAll
    static void stopTheProgrammes() throws Exception {
        TestSupport.stop(service);
        TestSupport.stop(storage);
    }

    @Test
    @Order(1)
    void backupButtonSavesTheChangedSelectionAndBacksItUpEncryptedWithMetadataAndLog() throws Exception {
        tickAndPressBackup(small);
        TestSupport.awaitDialogButton("Pause Backup");
        TestSupport.answerDialog("Close");

        Path metadata = storageRoot.resolve(TestSupport.ACCOUNT + "/backup.metadata");
        // Nothing else is checked until backup.db reaches the storage metadata folder, waiting up
        // to 20 seconds.
        TestSupport.waitUntil(() -> Files.exists(metadata.resolve("backup.db")), 20_000);
        assertTrue(client.getManualSelection().getIncludedPaths().contains(small.toString()));
        for (String name : List.of("a.txt", "b.txt")) {
            Path file = small.resolve(name);
            // Both sample texts are 19 bytes long, the number that follows the modification time
            // in the chunk folder name and precedes the final 0 of the log line.
            Path chunk = TestSupport.remote(storageRoot, file).resolve(file.toFile().lastModified() + "-19/chunk-0");
            byte[] plain = Files.readAllBytes(file);
            // For these 19-byte files the stored chunk must be 12 + 19 + 16 = 47 bytes.
            byte[] stored = Files.readAllBytes(chunk);
            // The IV, then the cipher text of the same length and the tag.
            assertEquals(12 + plain.length + 16, stored.length);
            // ISO-8859-1 maps every byte to one character, so any cipher text decodes and the
            // search for the plain words cannot fail on invalid bytes.
            assertFalse(new String(stored, "ISO-8859-1").contains("plain text"));
            assertTrue(TestSupport.backupLog(dataDirectory).stream()
                    .anyMatch(line -> line.endsWith("," + name + "," + small + ",19,0")));
        }
        assertTrue(client.getChildrenInDomain(new LocalRoot(null, small), client.getManualSelection()).stream()
                .allMatch(LocalRoot::getBackedUp));
        assertTrue(Files.exists(metadata.resolve("backupSetMetadata.json")));
        assertTrue(Files.exists(metadata.resolve("1categoryMetadata.json")));
        // Waiting for the backup to end keeps the next ordered test from starting while this one
        // still runs.
        TestSupport.waitUntil(() -> !client.getBackupInProgressProperty().get(), 10_000);
    }

    @Test
    @Order(2)
    void pauseBackupInTheBackingUpDialogStopsTheRunningBackup() throws Exception {
        // The 128 MB file keeps the backup busy, so Pause Backup in the dialog acts on a backup
        // that is still running.
        tickAndPressBackup(big);
        TestSupport.answerDialog("Pause Backup");

        // The status window shows the state of the last event.
        TestSupport.awaitOnFx(() -> {
            // show() is called on every poll; the state label reads exactly Paused only when no
            // backup runs, the resume time lies ahead and neither mark is set.
            ConsoleWindow.getStatusWindow().show();
            Stage status = TestSupport.shownStage("Backup Status");
            return TestSupport.find(status.getScene().getRoot(), Label.class,
                    label -> label.getText().equals("Paused")) != null;
        }, 20_000);
        assertFalse(client.getBackupInProgressProperty().get());
        assertFalse(Files.exists(TestSupport.remote(storageRoot, big.resolve("big.bin"))));
    }

    @Test
    @Order(3)
    void cancelBackupStopsTheRunningBackup() throws Exception {
        // The selection is saved through the client directly, so this test does not depend on the
        // Local Files panel.
        assertTrue(client.saveManualSelection(TestSupport.selectionOf(big), false));

        assertTrue(client.startBackup());
        // Cancel follows the start at once, and the storage check runs right after it.
        client.cancelBackup();
        assertFalse(Files.exists(TestSupport.remote(storageRoot, big.resolve("big.bin"))));
        TestSupport.waitUntil(() -> !client.getBackupInProgressProperty().get(), 10_000);
        assertTrue(TestSupport.backupLog(dataDirectory).stream().noneMatch(line -> line.contains("big.bin")));
    }

    /**
     * Goes to the folder in the Local Files panel, ticks it and presses Backup.
     */
    private static void tickAndPressBackup(Path folder) throws Exception {
        TestSupport.onFx(() -> {
            TestSupport.goTo(browser, folder);
            browser.getTree().findItem(folder.toString()).getValue().selectedProperty().set(true);
            // An enabled Save button confirms that the tick changed the selection before Backup is
            // pressed.
            assertFalse(button("Save").isDisabled());
            button("Backup").fire();
            return null;
        });
    }

    /**
     * The button of the window or of the panel shown.
     */
    private static Button button(String text) {
        // Only a shown button counts, since a hidden panel may carry a button with the same text.
        return TestSupport.find(ConsoleWindow.getStage().getScene().getRoot(), Button.class,
                b -> text.equals(b.getText()) && isShown(b));
    }

    private static boolean isShown(Node node) {
        // A node counts as shown only if it and every ancestor up to the root are visible; one
        // hidden parent hides it.
        for (Node shown = node; shown != null; shown = shown.getParent()) {
            if (!shown.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
