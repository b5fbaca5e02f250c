package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;
import com.ralvotec.model.Category;
import com.ralvotec.model.ScanDomain;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the programs the way a user does, for the tests: the backup service and the storage
 * server stand-in as processes of their own, and this test JVM as the console. Each test class
 * runs in a JVM of its own (surefire reuseForks=false), since AppContext and the data directory
 * are fixed per process.
 */
public final class TestSupport {

    public static final String ACCOUNT = "test-account";
    public static final String SECRET = "test-secret";

    private TestSupport() {
    }

    /**
     * A new, empty data directory under target/test-data, with a settings.properties that points
     * the service port and the storage host at the given ports and sets the storage account. It
     * becomes this JVM's data directory too, so call it before anything touches AppPaths. Its tmp
     * folder becomes the temporary folder of this JVM and of the service: the program leaves the
     * temporary folder out of backups, and sample files may lie under the system's one.
     */
    public static Path dataDirectory(String name, int servicePort, int storagePort, String... extraSettings)
            throws IOException {
        Path directory = Paths.get("target", "test-data", name).toAbsolutePath();
        delete(directory);
        Files.createDirectories(directory);
        StringBuilder settings = new StringBuilder()
                .append("service.port=").append(servicePort).append('\n')
                .append("storage.host=localhost:").append(storagePort).append('\n')
                .append("storage.account=").append(ACCOUNT).append('\n')
                .append("storage.secret=").append(SECRET).append('\n');
        for (String line : extraSettings) {
            settings.append(line).append('\n');
        }
        Files.write(directory.resolve("settings.properties"), settings.toString().getBytes());
        System.setProperty("backup.data.dir", directory.toString());
        System.setProperty("java.io.tmpdir", Files.createDirectories(directory.resolve("tmp")).toString());
        return directory;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts {@code unnamed.Main service} on the data directory and waits until it listens.
     */
    public static Process startService(Path dataDirectory, int port) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(javaCommand(), "-cp", System.getProperty("java.class.path"),
                "-Dbackup.data.dir=" + dataDirectory, "-Djava.io.tmpdir=" + dataDirectory.resolve("tmp"),
                "unnamed.Main", "service");
        builder.redirectErrorStream(true).redirectOutput(dataDirectory.resolve("service.log").toFile());
        return awaitPort(builder.start(), port);
    }

    /**
     * Starts the storage server stand-in of stubs/ with the test account and secret.
     */
    public static Process startStorage(Path root, int port) throws Exception {
        Files.createDirectories(root);
        ProcessBuilder builder = new ProcessBuilder(javaCommand(), "stubs/StorageServer.java",
                String.valueOf(port), root.toString(), ACCOUNT, SECRET);
        builder.redirectErrorStream(true).redirectOutput(root.resolveSibling("storage.log").toFile());
        return awaitPort(builder.start(), port);
    }

    /**
     * Joins this JVM to the service as the console does: the bus connected as "Console Client" and
     * the client as the backup service.
     */
    public static BackupServiceClient connectConsole(int port) throws IOException {
        MessageBus messageBus = new MessageBus();
        messageBus.connect(port, "Console Client");
        AppContext.INSTANCE.setMessageBus(messageBus);
        BackupServiceClient client = new BackupServiceClient();
        AppContext.INSTANCE.setBackupService(client);
        return client;
    }

    /**
     * Starts the backup service in this JVM as Main does, but without its scheduler and port.
     */
    public static BackupServiceImpl startServiceInProcess() {
        AppPaths.ensureDataDirectory();
        AppContext.INSTANCE.setMessageBus(new MessageBus());
        BackupServiceImpl service = new BackupServiceImpl();
        AppContext.INSTANCE.setBackupService(service);
        service.reloadCategories();
        service.reloadBackupSetDetails();
        return service;
    }

    /**
     * Writes a file of the size, in zero bytes, and the folders above it.
     */
    public static void sample(Path file, int size) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[size]);
    }

    /**
     * Writes the definition of the custom category of the name into the data directory.
     */
    public static void categoryDefinition(Path dataDirectory, String name, String definition) throws IOException {
        Files.createDirectories(dataDirectory.resolve("categories"));
        Files.write(dataDirectory.resolve("categories/custom_" + name + ".properties"), definition.getBytes());
    }

    /**
     * Writes one 64 KB file into a new folder beside the data directory, and the category Samples over it.
     */
    public static void samplesCategory(Path dataDirectory, String folderName) throws IOException {
        Path samples = dataDirectory.resolveSibling(folderName);
        delete(samples);
        sample(samples.resolve("sample.bin"), 64 * 1024);
        categoryDefinition(dataDirectory, "samples", "name=Samples\nbasefolder=" + samples + "\nrecursive=1\n");
    }

    /**
     * Saves the category Samples as the backup set, and tells whether the service took it.
     */
    public static boolean saveSamplesCategory(BackupService service) {
        List<Category> samplesCategory = service.getAvailableCategories().stream()
                .filter(category -> category.getName().contains("Samples")).collect(Collectors.toList());
        return service.saveCategories(samplesCategory, false);
    }

    /**
     * A manual selection of the paths, each with the contents added later.
     */
    public static ScanDomain selectionOf(Path... paths) {
        ScanDomain selection = new ScanDomain();
        for (Path path : paths) {
            selection.getIncludedPaths().add(path.toString());
            selection.getNewContentsPaths().add(path.toString());
        }
        return selection;
    }

    /**
     * Where the storage stand-in keeps the versions of a local file or folder.
     */
    public static Path remote(Path storageRoot, Path local) {
        return storageRoot.resolve(ACCOUNT + "/backup" + local);
    }

    /**
     * The lines of the backup log of the data directory; none before it exists.
     */
    public static List<String> backupLog(Path dataDirectory) throws IOException {
        Path log = dataDirectory.resolve("backup-log.csv");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the call on the FX thread and returns its result.
     */
    public static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Waits until the FX thread has run everything queued so far.
     */
    public static void fxIdle() throws Exception {
        onFx(() -> null);
    }

    /**
     * Opens the console window on the FX thread and gives its stage.
     */
    public static Stage openConsole() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            new ConsoleWindow().start(stage);
            return stage;
        });
    }

    /**
     * Waits until the condition, checked on the FX thread, holds.
     */
    public static void awaitOnFx(Callable<Boolean> condition, long timeoutMillis) throws InterruptedException {
        waitUntil(() -> {
            try {
                return onFx(condition);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, timeoutMillis);
    }

    /**
     * The first node of the type under the node, itself included, that passes the test.
     */
    public static <T> T find(Node node, Class<T> type, Predicate<T> test) {
        if (type.isInstance(node) && test.test(type.cast(node))) {
            return type.cast(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first button with the text under the node.
     */
    public static Button button(Node root, String text) {
        return find(root, Button.class, button -> text.equals(button.getText()));
    }

    /**
     * Goes to the path through the address bar of the browser; call it on the FX thread.
     */
    public static void goTo(LocalFileBrowser browser, Path path) {
        find(browser.getAddressBar(), TextField.class, field -> true).setText(path.toString());
        find(browser.getAddressBar(), Button.class, go -> true).fire();
    }

    /**
     * The shown window with the title, or null; call it on the FX thread.
     */
    public static Stage shownStage(String title) {
        return Window.getWindows().stream()
                .filter(shown -> shown instanceof Stage && title.equals(((Stage) shown).getTitle()))
                .map(Stage.class::cast).findFirst().orElse(null);
    }

    /**
     * Waits until a window with the title shows, and gives it.
     */
    public static Stage dialog(String title) throws Exception {
        List<Stage> found = new ArrayList<>();
        awaitOnFx(() -> {
            Stage stage = shownStage(title);
            return stage != null && found.add(stage);
        }, 20_000);
        return found.get(0);
    }

    /**
     * The button with the text of a shown modal dialog, or null; call it on the FX thread.
     */
    public static Button dialogButton(String text) {
        return Window.getWindows().stream()
                .filter(window -> window instanceof Stage && window.isShowing()
                        && ((Stage) window).getModality() == Modality.APPLICATION_MODAL)
                .map(window -> button(window.getScene().getRoot(), text))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Waits for a modal dialog with the button.
     */
    public static void awaitDialogButton(String text) throws InterruptedException {
        awaitOnFx(() -> dialogButton(text) != null, 20_000);
    }

    /**
     * Waits for a modal dialog with the button, and presses it.
     */
    public static void answerDialog(String text) throws Exception {
        awaitDialogButton(text);
        onFx(() -> {
            dialogButton(text).fire();
            return null;
        });
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + timeoutMillis + " ms");
            }
            Thread.sleep(50);
        }
    }

    public static void stop(Process process) throws InterruptedException {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    public static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static String javaCommand() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static Process awaitPort(Process process, int port) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("The process ended with " + process.exitValue());
            }
            try (Socket socket = new Socket("localhost", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroyForcibly();
        throw new IllegalStateException("Nothing listens on port " + port);
    }
}
