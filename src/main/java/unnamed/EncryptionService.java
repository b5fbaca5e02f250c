package unnamed;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encrypts a file version into chunk files in the temporary folder, ready for upload. The key is
 * made on first use and kept in the data directory; losing it makes every uploaded chunk
 * unreadable.
 */
public enum EncryptionService {

    INSTANCE;

    private static final Logger LOGGER = LogManager.getLogger(EncryptionService.class);
    private static final String KEY_FILE_NAME = "encryption.key";
    /**
     * Plain bytes per chunk; the last chunk holds the rest, and an empty file gives one chunk.
     */
    private static final long CHUNK_SIZE = 4L * 1024 * 1024;
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Longest part of the original name kept in a chunk file name, so long names still fit.
     */
    private static final int MAX_NAME_IN_CHUNK = 64;

    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    /**
     * Reads the source from its start and writes it, encrypted, to chunk files named after the
     * original file. Each chunk file holds the IV followed by the cipher text and tag.
     *
     * @param originalName the name of the original file, used to name the chunks
     * @param source       the content to encrypt (the shadow copy)
     * @param mode         the cipher to use
     * @param monitor      hears the plain bytes read; encryption stops when it is cancelled
     * @return the chunk files in order, or null when cancelled (nothing is left behind then)
     * @throws IOException when reading, writing or the cipher fails; no chunk is left behind
     */
    public List<File> encrypt(String originalName, RandomAccessFile source, Encryption.Mode mode,
            ByteProgressListener monitor) throws IOException {
        final SecretKey secretKey = getKey(mode);
        final List<File> chunks = new ArrayList<>();
        final byte[] buffer = new byte[BUFFER_SIZE];
        boolean complete = false;
        try {
            source.seek(0);
            long remaining = source.length();
            int index = 0;
            do {
                File chunk = Files.createTempFile(chunkPrefix(originalName, index), ".chunk").toFile();
                chunks.add(chunk);
                long chunkBytes = Math.min(remaining, CHUNK_SIZE);
                if (!writeChunk(source, chunkBytes, chunk, secretKey, mode, buffer, monitor)) {
                    LOGGER.trace("Encryption of {} cancelled.", originalName);
                    return null;
                }
                remaining -= chunkBytes;
                index++;
            } while (remaining > 0);
            complete = true;
            LOGGER.trace("Encrypted {} into {} chunks.", originalName, chunks.size());
            return chunks;
        } finally {
            if (!complete) {
                chunks.forEach(chunk -> chunk.delete());
            }
        }
    }

    /**
     * Encrypts the next chunkBytes bytes of the source into the chunk file.
     *
     * @return false if the monitor cancelled before the chunk was complete
     */
    private boolean writeChunk(RandomAccessFile source, long chunkBytes, File chunk, SecretKey secretKey,
            Encryption.Mode mode, byte[] buffer, ByteProgressListener monitor) throws IOException {
        byte[] iv = new byte[mode.getIvBytes()];
        random.nextBytes(iv);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(chunk))) {
            Cipher cipher = Cipher.getInstance(mode.getTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(mode.getTagBits(), iv));
            out.write(iv);
            long left = chunkBytes;
            while (left > 0) {
                if (monitor.isCancelled()) {
                    return false;
                }
                int read = source.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    throw new EOFException("The file ended before its recorded length.");
                }
                byte[] encrypted = cipher.update(buffer, 0, read);
                if (encrypted != null) {
                    out.write(encrypted);
                }
                left -= read;
                monitor.addBytes(read);
            }
            out.write(cipher.doFinal());
            return true;
        } catch (GeneralSecurityException ex) {
            throw new IOException("Could not encrypt with " + mode.getTransformation(), ex);
        }
    }

    private static String chunkPrefix(String originalName, int index) {
        String name = originalName.length() > MAX_NAME_IN_CHUNK
                ? originalName.substring(0, MAX_NAME_IN_CHUNK)
                : originalName;
        return name + "." + index + ".";
    }

    /**
     * Loads the key from the data directory, or makes and stores one when there is none yet.
     */
    private synchronized SecretKey getKey(Encryption.Mode mode) throws IOException {
        if (key == null) {
            Path keyFile = new File(AppPaths.dataDirectory, KEY_FILE_NAME).toPath();
            if (Files.exists(keyFile)) {
                key = new SecretKeySpec(Files.readAllBytes(keyFile), mode.getKeyAlgorithm());
            } else {
                key = createKey(keyFile, mode);
            }
        }
        return key;
    }

    private SecretKey createKey(Path keyFile, Encryption.Mode mode) throws IOException {
        SecretKey newKey;
        try {
            KeyGenerator generator = KeyGenerator.getInstance(mode.getKeyAlgorithm());
            generator.init(mode.getKeyBits(), random);
            newKey = generator.generateKey();
        } catch (GeneralSecurityException ex) {
            throw new IOException("Could not create a " + mode.getKeyAlgorithm() + " key", ex);
        }
        // Only the owner may read the key where the file system knows owner permissions.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(keyFile);
        }
        Files.write(keyFile, newKey.getEncoded());
        LOGGER.info("Created the encryption key {}", keyFile);
        return newKey;
    }
}
