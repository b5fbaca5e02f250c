package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of steps that {@link SqliteDatabase#executeTransaction(PersistentTransaction)} runs
 * in order as one database transaction. Steps are usually statements, but any work that must
 * succeed or fail with them can be a step; a step fails the transaction by throwing.
 */
public class PersistentTransaction {

    /**
     * One step of a transaction.
     */
    @FunctionalInterface
    public interface Operation {
        void run() throws SQLException;
    }

    private final String name;
    private final List<Operation> operations = new ArrayList<>();

    /**
     * @param name the name shown in the logs
     */
    public PersistentTransaction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Queues a step; nothing runs until the transaction is executed.
     */
    public void addOperation(Operation operation) {
        operations.add(operation);
    }

    /**
     * The queued steps. This is the live list: executing the transaction leaves it as it is, so
     * callers that reuse a transaction clear it themselves.
     */
    public List<Operation> getOperations() {
        return operations;
    }
}
