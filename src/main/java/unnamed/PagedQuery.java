package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A query on a {@link SqliteDatabase} read one page of rows at a time. The query must select a
 * column labelled file_id. Pages follow file_id upwards, each starting after the last file_id of
 * the page before, rather than at an offset; so a caller that changes or deletes the rows it is
 * walking (marking a file backed up takes it out of "is_backed_up = 0") skips none of the others.
 */
public class PagedQuery {

    private final SqliteDatabase database;
    private final String pagedSql;
    private final List<String> params;
    private final int pageSize;
    private List<HashMap<String, String>> rows;
    private long lastFileId = Long.MIN_VALUE;
    private boolean morePages = true;

    /**
     * @param params the values of the query's ? placeholders in order; null when there are none
     * @param pageSize the most rows a page holds
     */
    public PagedQuery(SqliteDatabase database, String sql, List<String> params, int pageSize) {
        this.database = database;
        this.pagedSql = "SELECT * FROM (" + sql + ") WHERE file_id > CAST(? AS INTEGER) "
                + "ORDER BY file_id LIMIT CAST(? AS INTEGER)";
        this.params = params;
        this.pageSize = pageSize;
    }

    /**
     * True before the first page, then as long as the last page was full.
     */
    public boolean hasMorePages() {
        return morePages;
    }

    /**
     * Reads the next page into {@link #getRows()}.
     *
     * @return this query
     */
    public PagedQuery fetchNextPage() throws SQLException {
        List<String> pageParams = new ArrayList<>();
        if (params != null) {
            pageParams.addAll(params);
        }
        pageParams.add(String.valueOf(lastFileId));
        pageParams.add(String.valueOf(pageSize));

        rows = database.query(pagedSql, pageParams);
        morePages = rows.size() >= pageSize;
        if (!rows.isEmpty()) {
            lastFileId = Long.parseLong(rows.get(rows.size() - 1).get("file_id"));
        }
        return this;
    }

    /**
     * The rows of the current page, in file_id order.
     */
    public List<HashMap<String, String>> getRows() {
        return rows;
    }
}
