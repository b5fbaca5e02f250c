package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the storage port for the tests that must watch a backup while it runs: while held, it
 * accepts the uploads and answers none, so the backup stays at its first file; released, it drops
 * them and every later connection, so the uploads fail.
 */
final class HeldStorage {

    private final ServerSocket server;
    private final List<Socket> heldUploads = new ArrayList<>();
    private boolean holding;

    HeldStorage(int port) throws IOException {
        server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket upload = server.accept();
                    synchronized (heldUploads) {
                        if (holding) {
                            heldUploads.add(upload);
                        } else {
                            upload.close();
                        }
                    }
                }
            } catch (IOException closed) {
                // the server is closed
            }
        }, "Held Storage");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void hold() {
        synchronized (heldUploads) {
            holding = true;
        }
    }

    boolean holdsAnUpload() {
        synchronized (heldUploads) {
            return !heldUploads.isEmpty();
        }
    }

    void release() throws IOException {
        synchronized (heldUploads) {
            holding = false;
            for (Socket upload : heldUploads) {
                upload.close();
            }
            heldUploads.clear();
        }
    }

    void close() throws IOException {
        release();
        server.close();
    }
}
