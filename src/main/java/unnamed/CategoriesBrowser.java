package unnamed;

import com.ralvotec.model.Category;

import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Lists the available categories with a check box each for inclusion in the backup set, their
 * sizes and file counts, a Remove button on custom categories, and an Edit Files button. The
 * categories count as changed while the included ones differ from the saved ones.
 */
public class CategoriesBrowser extends VBox {

    private final ListView<Category> listView = new ListView<>();
    private final Button editButton = new Button("Edit Files");
    private final ReadOnlyBooleanWrapper categoriesChanged = new ReadOnlyBooleanWrapper(false);
    private final ListChangeListener<Category> includedListener = change -> onIncludedChanged();

    private List<Category> savedCategories = FXCollections.observableArrayList();
    private ObservableList<Category> includedCategories = FXCollections.observableArrayList();
    private Consumer<Category> onRemoveCategory = category -> { };

    public CategoriesBrowser() {
        super(8);
        setPadding(new Insets(8));
        listView.setCellFactory(view -> new CategoryCell());
        VBox.setVgrow(listView, Priority.ALWAYS);
        getChildren().addAll(listView, editButton);
    }

    public void setOnEditAction(EventHandler<ActionEvent> handler) {
        editButton.setOnAction(handler);
    }

    public void setOnRemoveCategory(Consumer<Category> onRemoveCategory) {
        this.onRemoveCategory = onRemoveCategory;
    }

    /**
     * True while the included categories differ from the saved ones, in any order.
     */
    public ReadOnlyBooleanProperty getCategoriesChangedProperty() {
        return categoriesChanged.getReadOnlyProperty();
    }

    /**
     * @param saved the categories the backup set holds now; the baseline for changes
     * @param available every category that can be included; the rows of the list
     * @param included the categories to edit; becomes getIncludedCategories()
     */
    public void setCategories(List<Category> saved, ObservableList<Category> available,
            ObservableList<Category> included) {
        includedCategories.removeListener(includedListener);
        this.savedCategories = saved;
        this.includedCategories = included;
        includedCategories.addListener(includedListener);

        listView.setItems(available);
        onIncludedChanged();
    }

    /**
     * The live, editable list of included categories.
     */
    public ObservableList<Category> getIncludedCategories() {
        return includedCategories;
    }

    /**
     * The available categories that are not included.
     */
    public List<Category> getExcludedCategories() {
        return listView.getItems().stream()
                .filter(category -> !includedCategories.contains(category))
                .collect(Collectors.toList());
    }

    private void onIncludedChanged() {
        categoriesChanged.set(!new HashSet<>(includedCategories).equals(new HashSet<>(savedCategories)));
        // Sizes and file counts are shown from the included objects, so each change re-renders.
        listView.refresh();
    }

    /**
     * The included object equal to the category (it carries the sizes of the last quota check), or
     * the category itself when it is not included.
     */
    private Category shownCategory(Category category) {
        final int index = includedCategories.indexOf(category);
        return index < 0 ? category : includedCategories.get(index);
    }

    private static boolean isCustom(Category category) {
        return category.getDefinitionFile() != null && category.getDefinitionFile().startsWith("custom_");
    }

    /**
     * One row: the inclusion check box with the name, the file count and size, and a Remove button
     * for custom categories.
     */
    private class CategoryCell extends ListCell<Category> {
        private final CheckBox checkBox = new CheckBox();
        private final Label details = new Label();
        private final Button removeButton = new Button("Remove");
        private final Region spacer = new Region();
        private final HBox row = new HBox(8, checkBox, spacer, details, removeButton);

        CategoryCell() {
            row.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            checkBox.setOnAction(event -> {
                final Category category = getItem();
                if (checkBox.isSelected()) {
                    includedCategories.add(category);
                } else {
                    includedCategories.remove(category);
                }
            });
            removeButton.setOnAction(event -> onRemoveCategory.accept(getItem()));
        }

        @Override
        protected void updateItem(Category category, boolean empty) {
            super.updateItem(category, empty);
            if (empty || category == null) {
                setGraphic(null);
                return;
            }
            final Category shown = shownCategory(category);
            checkBox.setText(category.getName());
            checkBox.setSelected(includedCategories.contains(category));
            details.setText(shown.getFiles() + " files, " + QuotaProgressBar.formatBytes(shown.getSize()));
            removeButton.setVisible(isCustom(category));
            removeButton.setManaged(isCustom(category));
            setGraphic(row);
        }
    }
}
