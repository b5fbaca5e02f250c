package unnamed;

import com.ralvotec.model.LocalRoot;

import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Local Files browser: an address bar on top, the {@link LocalRootTree} on the left and, on
 * the right, the contents of the selected folder with their size and whether they are backed up.
 *
 * <p>
 * It is only the view. {@link ScanDomainNavigator} listens to it, loads the folders and keeps the
 * check boxes in step with the manual selection.
 * </p>
 */
public class LocalFileBrowser extends BorderPane {

    private final AddressBar addressBar = new AddressBar();
    private final LocalRootTree tree = new LocalRootTree();
    private final ContentView contentView = new ContentView(tree::selectItem);

    public LocalFileBrowser() {
        SplitPane splitPane = new SplitPane(tree, contentView);
        splitPane.setDividerPositions(0.35);
        setTop(addressBar);
        setCenter(splitPane);
    }

    public LocalRootTree getTree() {
        return tree;
    }

    public AddressBar getAddressBar() {
        return addressBar;
    }

    public ContentView getContentView() {
        return contentView;
    }

    /**
     * A text field for the path to jump to, entered with Enter or the Go button.
     */
    public static class AddressBar extends HBox {

        private final TextField addressField = new TextField();
        private Consumer<String> onAddressEntered;

        public AddressBar() {
            super(6);
            setAlignment(Pos.CENTER_LEFT);
            setPadding(new Insets(0, 0, 6, 0));
            Button goButton = new Button("Go");
            HBox.setHgrow(addressField, Priority.ALWAYS);
            addressField.setOnAction(event -> enterAddress());
            goButton.setOnAction(event -> enterAddress());
            getChildren().addAll(new Label("Address:"), addressField, goButton);
        }

        /**
         * Sets the handler of entered addresses, replacing the previous one.
         *
         * @param handler receives the entered text, trimmed
         */
        public void setOnAddressEntered(Consumer<String> handler) {
            this.onAddressEntered = handler;
        }

        /**
         * Shows an address without reporting it.
         *
         * @param address the text to show
         */
        public void setAddress(String address) {
            addressField.setText(address);
        }

        private void enterAddress() {
            String address = addressField.getText() == null ? "" : addressField.getText().trim();
            if (onAddressEntered != null && !address.isEmpty()) {
                onAddressEntered.accept(address);
            }
        }
    }

    /**
     * The contents of one folder: a row per child with its check box, name, size and backed-up
     * flag, and above them the folder's "Include new contents" switch. Double-clicking a folder
     * selects it in the tree, which opens it.
     */
    public static class ContentView extends VBox {

        private final Label folderLabel = new Label();
        private final CheckBox newContentsBox = new CheckBox("Include new contents");
        private final TableView<LocalRootTree.LocalRootItem> table = new TableView<>();
        private final ChangeListener<Number> newContentsListener =
                (observable, oldValue, newValue) -> newContentsBox.setSelected(newValue.intValue() == 1);
        /** The folder whose new-contents value the switch shows, or null. */
        private LocalRoot shownFolder;

        ContentView(Consumer<LocalRootTree.LocalRootItem> openFolder) {
            super(6);
            setPadding(new Insets(0, 0, 0, 6));

            folderLabel.setStyle("-fx-font-weight: bold;");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox header = new HBox(6, folderLabel, spacer, newContentsBox);
            header.setAlignment(Pos.CENTER_LEFT);
            newContentsBox.setVisible(false);
            // Only the value 1 means "on" to the navigator.
            newContentsBox.setOnAction(event -> {
                if (shownFolder != null) {
                    shownFolder.includeNewContentsProperty().set(newContentsBox.isSelected() ? 1 : 0);
                }
            });

            TableColumn<LocalRootTree.LocalRootItem, LocalRoot> checkColumn = new TableColumn<>("");
            checkColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()));
            checkColumn.setCellFactory(column -> new CheckCell());
            checkColumn.setSortable(false);
            checkColumn.setPrefWidth(32);

            TableColumn<LocalRootTree.LocalRootItem, String> nameColumn = new TableColumn<>("Name");
            nameColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
                    LocalRootTree.displayName(cell.getValue().getValue())));
            nameColumn.setPrefWidth(260);

            TableColumn<LocalRootTree.LocalRootItem, String> sizeColumn = new TableColumn<>("Size");
            sizeColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
                    cell.getValue().isFolder() ? "" : QuotaProgressBar.formatBytes(cell.getValue().getValue().getSize())));
            sizeColumn.setPrefWidth(90);

            TableColumn<LocalRootTree.LocalRootItem, String> backedUpColumn = new TableColumn<>("Backed up");
            backedUpColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
                    cell.getValue().isFolder() ? "" : (cell.getValue().getValue().getBackedUp() ? "Yes" : "No")));
            backedUpColumn.setPrefWidth(90);

            table.getColumns().add(checkColumn);
            table.getColumns().add(nameColumn);
            table.getColumns().add(sizeColumn);
            table.getColumns().add(backedUpColumn);
            table.setPlaceholder(new Label(""));
            table.setRowFactory(tableView -> {
                TableRow<LocalRootTree.LocalRootItem> row = new TableRow<>();
                row.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2 && !row.isEmpty() && row.getItem().isFolder()) {
                        openFolder.accept(row.getItem());
                    }
                });
                return row;
            });
            VBox.setVgrow(table, Priority.ALWAYS);

            getChildren().addAll(header, table);
        }

        /**
         * Shows the node's children, which must already be loaded.
         *
         * @param item the folder (or drive, or top node) to show
         */
        public void showContents(TreeItem<LocalRoot> item) {
            table.getItems().clear();
            item.getChildren().forEach(child -> table.getItems().add((LocalRootTree.LocalRootItem) child));
            folderLabel.setText(item.getValue().getPath() == null
                    ? LocalRootTree.TOP_NODE_LABEL : item.getValue().getPath().toString());
            // The top node's new contents are the drives added later, which are not tracked, so
            // it has no switch.
            showNewContentsOf(item.getValue().isDevice() ? null : item.getValue());
        }

        /**
         * Empties the view.
         */
        public void clear() {
            table.getItems().clear();
            folderLabel.setText("");
            showNewContentsOf(null);
        }

        private void showNewContentsOf(LocalRoot folder) {
            if (shownFolder != null) {
                shownFolder.includeNewContentsProperty().removeListener(newContentsListener);
            }
            shownFolder = folder;
            newContentsBox.setVisible(folder != null);
            if (folder != null) {
                newContentsBox.setSelected(folder.includeNewContentsProperty().get() == 1);
                folder.includeNewContentsProperty().addListener(newContentsListener);
            }
        }

        /**
         * A check box bound both ways to the row's selected and indeterminate state.
         */
        private static class CheckCell extends TableCell<LocalRootTree.LocalRootItem, LocalRoot> {

            private final CheckBox checkBox = new CheckBox();
            private LocalRoot bound;

            @Override
            protected void updateItem(LocalRoot item, boolean empty) {
                super.updateItem(item, empty);
                bound = LocalRootTree.bindCheckBox(checkBox, bound, empty ? null : item);
                setGraphic(bound == null ? null : checkBox);
            }
        }
    }
}
