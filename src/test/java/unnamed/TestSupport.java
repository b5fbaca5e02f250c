package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;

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
