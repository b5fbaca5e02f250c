package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Talks plain HTTP to the storage server at storage.host. The backed-up files of one computer live
 * under /{account}/{container}/: a file version is the folder
 * /{account}/{container}/{remote path}/{file name}/{last modified}-{size}/ holding its chunks
 * chunk-0, chunk-1, ... in order. Metadata files go to /{account}/{container}.metadata/{name}.
 * Every request carries the secret in the X-Storage-Secret header. Each path segment is
 * percent-encoded (UTF-8); backslashes in local paths count as separators.
 */
public class RemoteStorage {

    private static final Logger LOGGER = LogManager.getLogger(RemoteStorage.class);
    private static final String SECRET_HEADER = "X-Storage-Secret";
    private static final String METADATA_SUFFIX = ".metadata";
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Uploads the chunks of one file version, in order, each with its own PUT.
     *
     * @param remotePath   the remote folder of the file (the local parent folder)
     * @param fileName     the file name
     * @param lastModified the last-modified time of the version, in ms
     * @param size         the size of the version, in bytes
     * @param chunks       the encrypted chunks
     * @param monitor      hears the bytes sent; the upload stops when it is cancelled
     * @return true if every chunk was stored; false if the server refused one or the upload was
     *         cancelled
     * @throws UploadFailedException if the server could not be reached or the connection broke
     */
    public boolean uploadFileVersion(String host, String account, String secret, String container,
            String remotePath, String fileName, String lastModified, String size,
            List<File> chunks, ByteProgressListener monitor) throws UploadFailedException {
        String versionPath = versionPath(account, container, remotePath, fileName, lastModified, size);
        for (int index = 0; index < chunks.size(); index++) {
            if (monitor.isCancelled()) {
                return false;
            }
            if (!upload(host, secret, versionPath + "/chunk-" + index, chunks.get(index), monitor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes one file version with all of its chunks.
     *
     * @param missingIsRemoved when true, a version the server does not have counts as removed
     * @return true if the version is gone from the server
     */
    public boolean deleteFileVersion(String host, String account, String secret, String container,
            String remotePath, String versionFileName, String lastModified, String size,
            boolean missingIsRemoved) {
        int status = delete(host, secret, versionPath(account, container, remotePath, versionFileName, lastModified, size));
        return isSuccess(status) || (missingIsRemoved && status == HttpURLConnection.HTTP_NOT_FOUND);
    }

    /**
     * Deletes a remote folder with everything under it.
     *
     * @param folderPath the local folder path
     * @return true if the folder is gone from the server (a folder it never had counts as gone)
     */
    public boolean deleteFolder(String host, String account, String secret, String container, String folderPath) {
        int status = delete(host, secret, containerPath(account, container) + encodePath(folderPath));
        return isSuccess(status) || status == HttpURLConnection.HTTP_NOT_FOUND;
    }

    /**
     * Uploads one metadata file as /{account}/{container}.metadata/{name}, a folder of its own
     * beside the container, so no backed-up folder can clash with it.
     *
     * @param name    the remote name
     * @param file    the local file
     * @param monitor hears the bytes sent; the upload stops when it is cancelled
     * @return true if the server stored it; false if it refused or the upload was cancelled
     * @throws UploadFailedException if the server could not be reached or the connection broke
     */
    public boolean uploadMetadata(String host, String account, String secret, String container,
            String name, File file, ByteProgressListener monitor) throws UploadFailedException {
        return upload(host, secret, containerPath(account, container + METADATA_SUFFIX) + "/" + encodeSegment(name),
                file, monitor);
    }

    /**
     * Stores one local file at the given server path with a PUT.
     *
     * @param serverPath the encoded path on the server, starting with /{account}/
     * @return true if the server stored it; false if it refused or the monitor cancelled
     * @throws UploadFailedException if the server could not be reached or the connection broke
     */
    private boolean upload(String host, String secret, String serverPath, File file, ByteProgressListener monitor)
            throws UploadFailedException {
        HttpURLConnection connection = null;
        try {
            connection = open(host, secret, serverPath, "PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = connection.getOutputStream();
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    if (monitor.isCancelled()) {
                        // The body is left incomplete and the connection dropped (finally), so the
                        // server stores nothing.
                        return false;
                    }
                    out.write(buffer, 0, read);
                    monitor.addBytes(read);
                }
                out.close();
            }
            int status = connection.getResponseCode();
            if (!isSuccess(status)) {
                LOGGER.warn("Storage server refused PUT {}: {} {}", serverPath, status, connection.getResponseMessage());
                return false;
            }
            return true;
        } catch (IOException ex) {
            throw new UploadFailedException("Could not upload " + file + " to " + host + serverPath, ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the status code, or -1 when the server could not be reached
     */
    private int delete(String host, String secret, String serverPath) {
        HttpURLConnection connection = null;
        try {
            connection = open(host, secret, serverPath, "DELETE");
            int status = connection.getResponseCode();
            if (!isSuccess(status)) {
                LOGGER.warn("Storage server answered DELETE {}: {} {}", serverPath, status, connection.getResponseMessage());
            }
            return status;
        } catch (IOException ex) {
            LOGGER.error("Could not delete {} on {}", serverPath, host, ex);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String host, String secret, String serverPath, String method)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + serverPath).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty(SECRET_HEADER, secret);
        return connection;
    }

    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * @return the encoded /{account}/{container} prefix
     */
    private static String containerPath(String account, String container) {
        return "/" + encodeSegment(account) + "/" + encodeSegment(container);
    }

    private static String versionPath(String account, String container, String remotePath, String fileName,
            String lastModified, String size) {
        return containerPath(account, container) + encodePath(remotePath)
                + "/" + encodeSegment(fileName)
                + "/" + encodeSegment(lastModified + "-" + size);
    }

    /**
     * Encodes a local path as "/seg/seg..." (empty for a root), dropping empty segments.
     */
    private static String encodePath(String localPath) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : localPath.replace('\\', '/').split("/")) {
            if (!segment.isEmpty()) {
                encoded.append('/').append(encodeSegment(segment));
            }
        }
        return encoded.toString();
    }

    private static String encodeSegment(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
