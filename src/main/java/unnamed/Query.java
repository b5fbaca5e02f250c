package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * A query on a {@link SqliteDatabase} whose rows are all read at once. Each row maps the column
 * labels to the values as strings; a NULL value is a null string.
 */
public class Query {

    private final SqliteDatabase database;
    private final String sql;
    private final List<String> params;
    private List<HashMap<String, String>> rows;

    /**
     * @param params the values of the ? placeholders in order; null when there are none
     */
    public Query(SqliteDatabase database, String sql, List<String> params) {
        this.database = database;
        this.sql = sql;
        this.params = params;
    }

    /**
     * Runs the query and keeps its rows.
     *
     * @return this query, so the rows can be read on the same line
     */
    public Query execute() throws SQLException {
        rows = database.query(sql, params);
        return this;
    }

    /**
     * The rows of the last execution.
     */
    public List<HashMap<String, String>> getRows() {
        return rows;
    }
}
