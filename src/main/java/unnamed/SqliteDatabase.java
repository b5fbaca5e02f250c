package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One SQLite database file, used through a single connection. Every parameter is bound as a
 * string and every value is read back as one. The methods are synchronized on the database, so a
 * transaction keeps other threads out until it ends, while its own steps, which call back into
 * this class on the same thread, run inside it.
 */
public class SqliteDatabase {

    private static final Logger LOGGER = LogManager.getLogger(SqliteDatabase.class);

    /**
     * The class path resource with the statements that create a new database.
     */
    private static final String SCHEMA_RESOURCE = "/schema.sql";

    private final String name;
    private final Connection connection;

    /**
     * Opens an existing database. A failure is thrown unchecked.
     */
    public SqliteDatabase(String name, File file) {
        this.name = name;
        try {
            this.connection = open(file);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not open " + name + ": " + file, ex);
        }
    }

    /**
     * Creates a new database: the schema is built in tempFile, which is then moved to file, so file
     * only ever appears complete. The new database is then opened.
     */
    public SqliteDatabase(String name, File file, File tempFile) throws SQLException {
        this.name = name;
        LOGGER.info("Creating {} in {}", name, file);
        try {
            Files.deleteIfExists(tempFile.toPath());
            try (Connection tempConnection = open(tempFile);
                    Statement statement = tempConnection.createStatement()) {
                statement.executeUpdate(readSchema());
            }
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new SQLException("Could not create " + name + ": " + file, ex);
        }
        this.connection = open(file);
    }

    private static Connection open(File file) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    private static String readSchema() throws IOException {
        try (InputStream in = SqliteDatabase.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new IOException("Missing class path resource " + SCHEMA_RESOURCE);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs one statement.
     *
     * @param params the values of the ? placeholders in order, null elements binding NULL; null
     * when there are none
     */
    public synchronized void executeUpdate(String sql, List<String> params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    /**
     * Runs one statement without parameters.
     */
    public synchronized void executeStatement(String sql) throws SQLException {
        executeUpdate(sql, null);
    }

    /**
     * Runs the steps of the transaction in order and commits them together. If a step throws,
     * whatever the exception, everything is rolled back and the exception is passed on as it is.
     * Called from a step of a transaction in progress, the steps just join that transaction.
     */
    public synchronized void executeTransaction(PersistentTransaction transaction) throws SQLException {
        if (!connection.getAutoCommit()) {
            for (PersistentTransaction.Operation operation : transaction.getOperations()) {
                operation.run();
            }
            return;
        }

        LOGGER.trace("{}: transaction {} with {} steps", name, transaction.getName(),
                transaction.getOperations().size());
        boolean committed = false;
        connection.setAutoCommit(false);
        try {
            for (PersistentTransaction.Operation operation : transaction.getOperations()) {
                operation.run();
            }
            connection.commit();
            committed = true;
        } finally {
            if (!committed) {
                LOGGER.debug("Rolling back transaction {}", transaction.getName());
                try {
                    connection.rollback();
                } catch (SQLException ex) {
                    LOGGER.error("Could not roll back transaction " + transaction.getName(), ex);
                }
            }
            connection.setAutoCommit(true);
        }
    }

    /**
     * Reads every row of a query, each as a map from column label to value.
     */
    synchronized List<HashMap<String, String>> query(String sql, List<String> params) throws SQLException {
        List<HashMap<String, String>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params);
                ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columns = metaData.getColumnCount();
            while (resultSet.next()) {
                HashMap<String, String> row = new HashMap<>();
                for (int column = 1; column <= columns; column++) {
                    row.put(metaData.getColumnLabel(column), resultSet.getString(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private PreparedStatement prepare(String sql, List<String> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }
        }
        return statement;
    }
}
