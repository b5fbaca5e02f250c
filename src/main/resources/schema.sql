-- Schema of the "Backup Database" (BackupSqlStatements, BackupDatabaseManager), run once by
-- SqliteDatabase when it creates the database file.
--
-- Every parameter is bound as a Java string, so every numeric column is declared INTEGER:
-- INTEGER affinity stores '123' as 123, which keeps sum() and count() integral and makes
-- comparisons such as file_last_modified < ? numeric rather than textual.

-- Categories. The standard categories are inserted in id order into the fresh table, so
-- AUTOINCREMENT gives them the ids of BackupDatabaseConstants.CategoryDefinitions, and the first
-- custom category gets the next one. Ids of deleted categories are not reused.
CREATE TABLE categories (
    category_id                      INTEGER PRIMARY KEY AUTOINCREMENT,
    category_name                    TEXT,
    category_css_class               TEXT,                        -- NULL only for Manual Selection
    category_definition_file         TEXT,
    category_is_in_backupset         INTEGER NOT NULL DEFAULT 0,  -- the saved selection
    category_is_in_pending_backupset INTEGER NOT NULL DEFAULT 0   -- the categories of the last pending scan
);

-- One row per matched file and category of the current scan; a file that two categories match
-- has two rows. file_id is filled in by the merge.
CREATE TABLE scan_results (
    file_path          TEXT    NOT NULL,
    file_size          INTEGER NOT NULL,
    file_last_modified INTEGER NOT NULL,
    category_id        INTEGER NOT NULL,
    file_id            INTEGER
);

-- The backup set. file_path is unique, so the merge's "insert or ignore" keeps a known file's id
-- and flags. is_backed_up may be NULL: the merge sets it to the least flag of the file's
-- versions, which is NULL when it has none.
-- The statements join these tables using unqualified column names, so no column name may be
-- added that another of the joined tables already has.
CREATE TABLE backup_set_files (
    file_id                    INTEGER PRIMARY KEY AUTOINCREMENT,
    file_path                  TEXT    NOT NULL UNIQUE,
    is_backed_up               INTEGER DEFAULT 0,
    is_locally_deleted         INTEGER NOT NULL DEFAULT 0,
    is_removed_from_backup_set INTEGER NOT NULL DEFAULT 0,
    last_backup_timestamp      INTEGER,
    last_backup_hash           TEXT,
    last_backup_size           INTEGER
);

-- A version is identified by file, size and modification time; the key makes "insert or ignore"
-- skip a scanned state that is already recorded, pending or backed up. A size of -1 marks a
-- local deletion, its modification time being the time the deletion was noticed.
CREATE TABLE backup_set_files_versions (
    file_id            INTEGER NOT NULL,
    file_size          INTEGER NOT NULL,
    file_last_modified INTEGER NOT NULL,
    is_backed_up       INTEGER NOT NULL DEFAULT 0,
    UNIQUE (file_id, file_size, file_last_modified)
);

CREATE TABLE backup_set_files_categories (
    file_id     INTEGER NOT NULL,
    category_id INTEGER NOT NULL,
    PRIMARY KEY (file_id, category_id)
);

-- The working copy that the console edits before it is saved. The reset and commit statements
-- copy with INSERT INTO x SELECT * FROM y, so each table has the columns of its twin above, in
-- the same order.
CREATE TABLE user_backup_set_files (
    file_id                    INTEGER PRIMARY KEY AUTOINCREMENT,
    file_path                  TEXT    NOT NULL UNIQUE,
    is_backed_up               INTEGER DEFAULT 0,
    is_locally_deleted         INTEGER NOT NULL DEFAULT 0,
    is_removed_from_backup_set INTEGER NOT NULL DEFAULT 0,
    last_backup_timestamp      INTEGER,
    last_backup_hash           TEXT,
    last_backup_size           INTEGER
);

CREATE TABLE user_backup_set_files_versions (
    file_id            INTEGER NOT NULL,
    file_size          INTEGER NOT NULL,
    file_last_modified INTEGER NOT NULL,
    is_backed_up       INTEGER NOT NULL DEFAULT 0,
    UNIQUE (file_id, file_size, file_last_modified)
);

CREATE TABLE user_backup_set_files_categories (
    file_id     INTEGER NOT NULL,
    category_id INTEGER NOT NULL,
    PRIMARY KEY (file_id, category_id)
);

-- Files the user took out of a category in the categories-files editor.
CREATE TABLE excluded_files_by_category (
    category_id INTEGER NOT NULL,
    file_path   TEXT    NOT NULL
);

-- In the views, the size of a file is that of its newest version that is not a deletion marker,
-- and every count and size is an integer, never NULL.

-- Saved backup set, per included category: the files still selected and present locally.
CREATE VIEW backup_set_contents_by_category AS
SELECT c.category_id                     AS category_id,
       count(f.file_id)                  AS category_files,
       coalesce(sum((SELECT v.file_size
                       FROM backup_set_files_versions v
                      WHERE v.file_id = f.file_id AND v.file_size >= 0
                      ORDER BY v.file_last_modified DESC LIMIT 1)), 0) AS category_size
  FROM categories c
  LEFT JOIN backup_set_files_categories fc ON fc.category_id = c.category_id
  LEFT JOIN backup_set_files f
         ON f.file_id = fc.file_id
        AND f.is_removed_from_backup_set = 0
        AND f.is_locally_deleted = 0
 WHERE c.category_is_in_backupset = 1
 GROUP BY c.category_id;

-- Working copy after a pending scan, per category of that scan.
CREATE VIEW backup_set_change_by_category AS
SELECT c.category_id                     AS category_id,
       count(f.file_id)                  AS category_files,
       coalesce(sum((SELECT v.file_size
                       FROM user_backup_set_files_versions v
                      WHERE v.file_id = f.file_id AND v.file_size >= 0
                      ORDER BY v.file_last_modified DESC LIMIT 1)), 0) AS category_size
  FROM categories c
  LEFT JOIN user_backup_set_files_categories fc ON fc.category_id = c.category_id
  LEFT JOIN user_backup_set_files f
         ON f.file_id = fc.file_id
        AND f.is_removed_from_backup_set = 0
        AND f.is_locally_deleted = 0
 WHERE c.category_is_in_pending_backupset = 1
 GROUP BY c.category_id;

-- What is stored remotely, per category, Manual Selection included: the categories with at
-- least one backed-up version, their files and the size of those versions.
CREATE VIEW backup_set_metadata AS
SELECT c.category_id                     AS category_id,
       c.category_name                   AS category_name,
       c.category_css_class              AS category_css_class,
       count(DISTINCT f.file_id)         AS category_files,
       sum(v.file_size)                  AS category_size
  FROM categories c
  JOIN backup_set_files_categories fc ON fc.category_id = c.category_id
  JOIN backup_set_files f            ON f.file_id = fc.file_id
  JOIN backup_set_files_versions v   ON v.file_id = f.file_id
 WHERE v.is_backed_up = 1
   AND v.file_size != -1
 GROUP BY c.category_id, c.category_name, c.category_css_class;

-- Categories-files editor, saved backup set: one row per included category and file.
-- in_backupset is 1 for a linked file, 0 for a file the user excluded from the category (shown
-- unticked, so that it can be ticked again). An excluded file is listed whether or not the set
-- still holds a row for it (the scans leave it out): file_id is then -1.
CREATE VIEW files_per_category AS
SELECT c.category_id, c.category_name, f.file_id, f.file_path,
       1 AS in_backupset, f.is_locally_deleted
  FROM categories c
  JOIN backup_set_files_categories fc ON fc.category_id = c.category_id
  JOIN backup_set_files f            ON f.file_id = fc.file_id
 WHERE c.category_is_in_backupset = 1
   AND f.is_removed_from_backup_set = 0
   AND NOT EXISTS (SELECT 1 FROM excluded_files_by_category e
                    WHERE e.category_id = c.category_id AND e.file_path = f.file_path)
UNION
SELECT c.category_id, c.category_name, coalesce(f.file_id, -1), e.file_path,
       0 AS in_backupset, coalesce(f.is_locally_deleted, 0)
  FROM categories c
  JOIN excluded_files_by_category e ON e.category_id = c.category_id
  LEFT JOIN backup_set_files f     ON f.file_path = e.file_path
 WHERE c.category_is_in_backupset = 1;

-- The same for the working copy after a pending scan, per category of that scan.
CREATE VIEW files_per_pending_category AS
SELECT c.category_id, c.category_name, f.file_id, f.file_path,
       1 AS in_backupset, f.is_locally_deleted
  FROM categories c
  JOIN user_backup_set_files_categories fc ON fc.category_id = c.category_id
  JOIN user_backup_set_files f            ON f.file_id = fc.file_id
 WHERE c.category_is_in_pending_backupset = 1
   AND f.is_removed_from_backup_set = 0
   AND NOT EXISTS (SELECT 1 FROM excluded_files_by_category e
                    WHERE e.category_id = c.category_id AND e.file_path = f.file_path)
UNION
SELECT c.category_id, c.category_name, coalesce(f.file_id, -1), e.file_path,
       0 AS in_backupset, coalesce(f.is_locally_deleted, 0)
  FROM categories c
  JOIN excluded_files_by_category e ON e.category_id = c.category_id
  LEFT JOIN user_backup_set_files f ON f.file_path = e.file_path
 WHERE c.category_is_in_pending_backupset = 1;
