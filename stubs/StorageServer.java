/*
 * Stand-in for the remote storage service.
 *
 * The backup client uploads its encrypted file versions to a remote storage service that can't be
 * had here; this small program takes its place. It is a plain HTTP blob server that keeps what
 * the client's RemoteStorage sends as files in a folder. JDK only, started as a single source file:
 *
 *     java stubs/StorageServer.java <port> <rootFolder> <account> <secret>
 *
 * Protocol (paths are percent-encoded UTF-8 segments; the first one is the account):
 *   PUT    /{account}/{path...}  stores the request body as the file <rootFolder>/{account}/{path...},
 *                                making the folders above it; 201 Created
 *   DELETE /{account}/{path...}  deletes that file, or that folder with everything under it, and
 *                                the folders above that it leaves empty (a folder exists only while
 *                                it holds something); 204 No Content, 404 Not Found when there is
 *                                nothing there
 * Every request must carry the header "X-Storage-Secret: <secret>" and name the configured
 * account; otherwise the answer is 403 Forbidden. Other methods get 405, paths with "." or ".."
 * segments 400, a PUT onto a folder (or under a file) 409.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class StorageServer {

    static final String SECRET_HEADER = "X-Storage-Secret";

    private final Path root;
    private final String account;
    private final String secret;

    StorageServer(Path root, String account, String secret) {
        this.root = root;
        this.account = account;
        this.secret = secret;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/StorageServer.java <port> <rootFolder> <account> <secret>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(root);
        StorageServer storage = new StorageServer(root, args[2], args[3]);

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", storage::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Storage stand-in on port " + port + ", account " + args[2] + ", files in " + root);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = serve(exchange);
        } catch (IOException | RuntimeException ex) {
            System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + ex);
            status = 500;
        }
        // Whatever of the body was not read is read now, so the client always gets the answer.
        try (InputStream body = exchange.getRequestBody()) {
            body.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ex) {
            // the client went away; the answer below fails too
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] segments = exchange.getRequestURI().getRawPath().split("/");

        // segments[0] is the empty text before the leading slash
        Path target = root;
        String requestAccount = null;
        for (int i = 1; i < segments.length; i++) {
            if (segments[i].isEmpty()) {
                continue;
            }
            // Only percent escapes are decoded; a '+' stays a '+'.
            String name = URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            if (name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")
                    || name.indexOf('\0') >= 0) {
                return 400;
            }
            if (requestAccount == null) {
                requestAccount = name;
            }
            target = target.resolve(name);
        }

        if (!account.equals(requestAccount) || !isSecret(exchange.getRequestHeaders().getFirst(SECRET_HEADER))) {
            return 403;
        }

        switch (method) {
            case "PUT":
                return put(target, exchange.getRequestBody());
            case "DELETE":
                return delete(target);
            default:
                exchange.getResponseHeaders().set("Allow", "PUT, DELETE");
                return 405;
        }
    }

    private boolean isSecret(String given) {
        return given != null && MessageDigest.isEqual(
                given.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the body beside the target first and then moves it into place, so a broken upload
     * leaves no partial file.
     */
    private int put(Path target, InputStream body) throws IOException {
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            return 409;
        }
        Path temporary;
        try {
            Files.createDirectories(target.getParent());
            temporary = Files.createTempFile(target.getParent(), ".upload", ".tmp");
        } catch (FileAlreadyExistsException | NotDirectoryException ex) {
            return 409;
        }
        try {
            Files.copy(body, temporary, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
        return 201;
    }

    private int delete(Path target) throws IOException {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return 404;
        }
        try (Stream<Path> paths = Files.walk(target)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                try {
                    Files.delete(path);
                } catch (NoSuchFileException ex) {
                    // removed meanwhile by another request
                }
            }
        }
        // A folder exists only while it holds something, as in a blob store: those left empty go.
        try {
            for (Path folder = target.getParent(); !folder.equals(root) && isEmptyFolder(folder);
                    folder = folder.getParent()) {
                Files.delete(folder);
            }
        } catch (DirectoryNotEmptyException | NoSuchFileException ex) {
            // filled or removed meanwhile by another request
        }
        return 204;
    }

    private static boolean isEmptyFolder(Path folder) throws IOException {
        try (Stream<Path> contents = Files.list(folder)) {
            return contents.findAny().isEmpty();
        }
    }
}
