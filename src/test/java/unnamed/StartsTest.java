package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.Category;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Both starts: the service, on an empty data directory, creates the database with the standard
 * categories and listens; the console connects to it and gets the categories.
 */
class StartsTest {

    private static Process service;

    @AfterAll
    static void stopService() throws Exception {
        TestSupport.stop(service);
    }

    @Test
    void serviceCreatesTheDataDirectoryAndTheConsoleListsItsCategories() throws Exception {
        int port = TestSupport.freePort();
        Path dataDirectory = TestSupport.dataDirectory("starts", port, TestSupport.freePort());
        service = TestSupport.startService(dataDirectory, port);

        assertTrue(Files.exists(dataDirectory.resolve("backup.db")));
        assertTrue(Files.exists(dataDirectory.resolve("categories/standard_documents.properties")));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataDirectory.resolve("backup.db"));
                ResultSet count = connection.createStatement().executeQuery("SELECT count(*) FROM categories")) {
            assertEquals(13, count.getInt(1));
        }

        BackupServiceClient client = TestSupport.connectConsole(port);
        TestSupport.startFx();
        client.reloadCategories();
        List<Category> available = client.getAvailableCategories();
        // Manual Selection is a category of the database but not one to pick.
        assertEquals(12, available.size());
        assertTrue(client.getIncludedCategories().isEmpty());
    }
}
