package unnamed;

import com.ralvotec.model.Category;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The data directory that the service and the console share, and the files in it. The directory
 * is the backup.data.dir system property when set, else the BACKUP_DATA_DIR environment variable,
 * else ~/.backup-client. It is fixed when the class loads.
 */
public final class AppPaths {

    private static final Logger LOGGER = LogManager.getLogger(AppPaths.class);

    public static final File dataDirectory = locateDataDirectory();

    /**
     * The category definition files: the standard ones copied from the program, and the custom_*
     * files placed there.
     */
    public static final File categoriesFolder = new File(dataDirectory, "categories");

    public static final File databaseFile = new File(dataDirectory, "backup.db");

    /**
     * The database is built here, then moved to databaseFile.
     */
    public static final File tempDatabaseFile = new File(dataDirectory, "backup.db.tmp");

    public static final File manualSelectionFile = new File(dataDirectory, "manual_selection.json");

    private AppPaths() {
    }

    private static File locateDataDirectory() {
        String directory = System.getProperty("backup.data.dir");
        if (directory == null || directory.isEmpty()) {
            directory = System.getenv("BACKUP_DATA_DIR");
        }
        if (directory == null || directory.isEmpty()) {
            return new File(System.getProperty("user.home"), ".backup-client");
        }
        return new File(directory);
    }

    /**
     * Creates the data directory and its categories folder, and copies the bundled
     * settings.properties and the default category definitions into them when they are missing.
     * Files already there are left as they are. A failure is thrown as an UncheckedIOException,
     * since neither program can run without the directory.
     */
    public static void ensureDataDirectory() {
        try {
            Files.createDirectories(categoriesFolder.toPath());

            copyResourceIfMissing("settings.properties", new File(dataDirectory, "settings.properties"));

            for (Category category : BackupDatabaseConstants.CategoryDefinitions.defaultCategories) {
                copyResourceIfMissing("categories/" + category.getDefinitionFile(),
                        new File(categoriesFolder, category.getDefinitionFile()));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not prepare the data directory " + dataDirectory, ex);
        }
        LOGGER.info("Data directory: {}", dataDirectory);
    }

    private static void copyResourceIfMissing(String resource, File target) throws IOException {
        if (target.exists()) {
            return;
        }
        try (InputStream in = AppPaths.class.getResourceAsStream("/" + resource)) {
            if (in == null) {
                LOGGER.debug("No bundled {}, nothing copied", resource);
                return;
            }
            Files.copy(in, target.toPath());
            LOGGER.trace("Copied {} to {}", resource, target);
        }
    }
}
