package unnamed;

import com.ralvotec.model.CategoryBackupSetFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

/**
 * The editable list of the files the included categories found: a check box per file decides
 * whether it stays in the backup set. Items sit under a hidden root; a search shows only the files
 * whose path contains the search text.
 */
public class CategoriesFilesEditor extends TreeTableView<CategoryBackupSetFile> {

    /**
     * Every item added since the last clear, whether the search shows it or not.
     */
    private final List<TreeItem<CategoryBackupSetFile>> allItems = new ArrayList<>();
    /**
     * Volatile because it is set and read on background threads.
     */
    private volatile List<CategoryBackupSetFile> files = Collections.emptyList();
    private String needle = "";

    public CategoriesFilesEditor() {
        setRoot(new TreeItem<>());
        setShowRoot(false);
        setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        final TreeTableColumn<CategoryBackupSetFile, CategoryBackupSetFile> selectedColumn
                = new TreeTableColumn<>("Back Up");
        selectedColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()));
        selectedColumn.setCellFactory(column -> new SelectedCell());
        selectedColumn.setPrefWidth(70);

        final TreeTableColumn<CategoryBackupSetFile, String> categoryColumn = new TreeTableColumn<>("Category");
        categoryColumn.setCellValueFactory(
                cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue().getCategoryName()));
        categoryColumn.setPrefWidth(140);

        final TreeTableColumn<CategoryBackupSetFile, String> sizeColumn = new TreeTableColumn<>("Size");
        sizeColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
                QuotaProgressBar.formatBytes(cell.getValue().getValue().getSize())));
        sizeColumn.setPrefWidth(90);

        final TreeTableColumn<CategoryBackupSetFile, String> pathColumn = new TreeTableColumn<>("File");
        pathColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue().getPath()));
        pathColumn.setPrefWidth(600);

        getColumns().add(selectedColumn);
        getColumns().add(categoryColumn);
        getColumns().add(sizeColumn);
        getColumns().add(pathColumn);
    }

    /**
     * Shows only the files whose path contains the needle, ignoring case; an empty needle shows
     * all. Runs on the UI thread.
     */
    public void applySearch(String needle) {
        this.needle = needle.toLowerCase(Locale.ROOT);
        getRoot().getChildren().setAll(allItems.stream().filter(this::matches).collect(Collectors.toList()));
    }

    /**
     * Empties the tree and the file list. Runs on the UI thread.
     */
    public void clear() {
        allItems.clear();
        getRoot().getChildren().clear();
        files = Collections.emptyList();
    }

    /**
     * Keeps the files that the items added next show; getFiles returns them. Runs off the UI
     * thread and does not touch the tree.
     */
    public void loadFiles(List<CategoryBackupSetFile> files) {
        this.files = files;
    }

    /**
     * Adds a batch of items; the current search applies to them. Runs on the UI thread.
     */
    public void addItems(List<TreeItem<CategoryBackupSetFile>> batch) {
        allItems.addAll(batch);
        getRoot().getChildren().addAll(batch.stream().filter(this::matches).collect(Collectors.toList()));
    }

    /**
     * The files given to loadFiles, with the selections the user made.
     */
    public List<CategoryBackupSetFile> getFiles() {
        return files;
    }

    private boolean matches(TreeItem<CategoryBackupSetFile> item) {
        return needle.isEmpty() || item.getValue().getPath().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * A check box that writes the file's selection straight into the file.
     */
    private static class SelectedCell extends TreeTableCell<CategoryBackupSetFile, CategoryBackupSetFile> {
        private final CheckBox checkBox = new CheckBox();

        SelectedCell() {
            checkBox.setOnAction(event -> getItem().setSelected(checkBox.isSelected()));
        }

        @Override
        protected void updateItem(CategoryBackupSetFile file, boolean empty) {
            super.updateItem(file, empty);
            if (empty || file == null) {
                setGraphic(null);
            } else {
                checkBox.setSelected(file.getSelected());
                setGraphic(checkBox);
            }
        }
    }
}
