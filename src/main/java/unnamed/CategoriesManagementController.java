/*
 * Drives the categories tab, switching one area between a categories browser and a per-category
 * files editor. The inherited unsaved-changes flag is bound to the browser's changed property on
 * each refresh, and that flag picks which quota-check and load tasks run. Loading, saving and
 * removal run as tasks on daemon threads, and their success handlers switch views or refresh the
 * display. A successful quota check is remembered so the later save task can build its backup set
 * from it.
 */
package unnamed;

import com.ralvotec.model.Category;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoriesManagementController extends BackupControlPanel implements CategoriesPanelController {
    private static final Logger LOGGER = LogManager.getLogger(CategoriesManagementController.class);

    private final CategoriesBrowser categoriesBrowser;
    private final CategoriesFilesEditor categoriesFilesEditor;
    private final GridPane categoriesFilesEditorGridPane;
    private final GridPane categoriesBrowserGridPane;
    private final Button cancelCategoryChangesButton;
    private final Button saveCategoryChangesButton;
    private final GridPane categoryBrowserActions;
    private final GridPane categoryFilesEditorActions;
    private final SearchBox searchBox;

    public CategoriesManagementController(GridPane categoryBrowserActions, GridPane categoryFilesEditorActions,
            GridPane categoriesBrowserGridPane, GridPane categoriesFilesEditorGridPane,
            CategoriesBrowser categoriesBrowser,
            CategoriesFilesEditor categoriesFilesEditor,
            QuotaProgressBar quotaProgressBar,
            Button resetButton, Button checkQuotaButton, Button saveButton, Button backupButton, Button pauseBackupButton,
            Button cancelCategoryChanges, Button saveCategoryChanges, SearchBox searchBox) {
        super(quotaProgressBar, resetButton, checkQuotaButton, saveButton, backupButton, pauseBackupButton);
        this.categoryBrowserActions = categoryBrowserActions;
        this.categoryFilesEditorActions = categoryFilesEditorActions;
        this.categoriesBrowserGridPane = categoriesBrowserGridPane;
        this.categoriesFilesEditorGridPane = categoriesFilesEditorGridPane;
        this.categoriesBrowser = categoriesBrowser;
        this.categoriesFilesEditor = categoriesFilesEditor;
        this.cancelCategoryChangesButton = cancelCategoryChanges;
        this.saveCategoryChangesButton = saveCategoryChanges;
        this.searchBox = searchBox;

        bindControls();
    }

    private void bindControls() {
        // The browser is disabled for as long as the service reports a backup in progress.
        categoriesBrowser.disableProperty().bind(AppContext.INSTANCE.getBackupService().getBackupInProgressProperty());
        categoriesBrowser.setOnEditAction(event -> loadCategoriesFilesEditor());
        cancelCategoryChangesButton.setOnAction(event -> showCategoriesBrowser());
        saveCategoryChangesButton.setOnAction(event -> saveCategoriesFiles());

        categoriesBrowser.setOnRemoveCategory(category -> promptRemoveCategory(category));

        // getValueSafe passes an empty string instead of null to the editor's search.
        searchBox.onSearchChanged(needleProperty -> {
            categoriesFilesEditor.applySearch(needleProperty.getValueSafe());
        });
    }

    @Override
    public void refreshQuotaDisplay() {
        super.refreshQuotaDisplay();

        // Each refresh returns to the browser view and unbinds first, so the flag tracks only the
        // browser's changed property.
        showCategoriesBrowser();
        unsavedChangesProperty().unbind();
        unsavedChangesProperty().bind(categoriesBrowser.getCategoriesChangedProperty());
        // The first argument is the included list itself; the other two are new observable lists
        // filled from the service.
        categoriesBrowser.setCategories(
                AppContext.INSTANCE.getBackupService().getIncludedCategories(),
                FXCollections.observableArrayList(AppContext.INSTANCE.getBackupService().getAvailableCategories()),
                FXCollections.observableArrayList(AppContext.INSTANCE.getBackupService().getIncludedCategories()));

    }

    private void promptRemoveCategory(Category category) {
        final ConfirmationDialog doubleCheck = new ConfirmationDialog("WARNING!", "Are you sure you want to permanently delete this custom category?\nOnce a custom category has been deleted you cannot add it back or create a new one.",
                false, "Yes", "No", InfoDialog.InfoDialogType.WARNING,
                ConfirmationDialog.DialogResult.NO);
        LOGGER.trace("User attempts to remove a custom actegory: {}. Prompting for confirmation.", category.getName());

        // The result is read right after show returns, and the removal runs only when it equals
        // YES.
        doubleCheck.show(AppContext.INSTANCE.getMainWindow());
        if (ConfirmationDialog.DialogResult.YES.equals(doubleCheck.getResult())) {
            LOGGER.trace("User confirmed, performing remove task.");
            final RemoveCategoryTask removeCategoryTask = new RemoveCategoryTask(category);
            // On success the display is refreshed from the service. The UI is locked before the
            // thread starts.
            removeCategoryTask.setOnSucceeded(event -> refreshQuotaDisplay());
            final Thread thread = new Thread(removeCategoryTask, "Remove Category Task");
            thread.setDaemon(true);

            AppContext.INSTANCE.lockUi();
            thread.start();
        } else {
            LOGGER.trace("User changed his mind.");
        }
    }

    private void loadCategoriesFilesEditor() {
        // Cleared first so a failed load leaves no stale quota task for createSaveTask.
        setLastCheckQuotaTask(null);
        // With unsaved changes the pending task loads from the browser's current state; otherwise
        // the saved files are loaded.
        final QuotaCheckTask loadCategoriesEditorTask
                = unsavedChangesProperty().get()
                        ? new LoadPendingCategoriesFilesTask(getQuotaProgressBar(), categoriesBrowser, categoriesFilesEditor)
                        : new LoadCategoriesFilesTask(getQuotaProgressBar(), categoriesFilesEditor);
        // The task is stored before onQuotaCheckSucceeded, so a later save uses this check's
        // backup set, and the editor is shown last.
        loadCategoriesEditorTask.setOnSucceeded(event -> {
            setLastCheckQuotaTask(loadCategoriesEditorTask);
            onQuotaCheckSucceeded();
            showCategoriesFilesEditor();
        });
        final Thread thread = new Thread(loadCategoriesEditorTask, "Load Categories Files Editor Task");
        thread.setDaemon(true);
        thread.start();
    }

    private void saveCategoriesFiles() {
        final SaveTask saveCategoriesFilesTask
                = new SaveCategoriesFilesTask(getQuotaProgressBar(), categoriesFilesEditor);
        saveCategoriesFilesTask.setOnSucceeded(event -> {
            showCategoriesBrowser();
        });
        final Thread thread = new Thread(saveCategoriesFilesTask, "Save Categories Files Task");
        thread.setDaemon(true);
        thread.start();
    }

    private void showCategoriesBrowser() {
        categoryFilesEditorActions.setVisible(false);
        categoriesFilesEditorGridPane.setVisible(false);

        categoriesBrowserGridPane.toFront();
        categoriesBrowserGridPane.setVisible(true);
        categoryBrowserActions.toFront();
        categoryBrowserActions.setVisible(true);
    }

    private void showCategoriesFilesEditor() {
        categoryBrowserActions.setVisible(false);
        categoriesBrowserGridPane.setVisible(false);

        categoriesFilesEditorGridPane.toFront();
        categoriesFilesEditorGridPane.setVisible(true);
        categoryFilesEditorActions.toFront();
        categoryFilesEditorActions.setVisible(true);

        // Deferred to a later pulse of the FX thread so clearing and focusing the search box
        // happen after the editor pane is visible.
        Platform.runLater(new FxRunnable(() -> {
            searchBox.clear();
            searchBox.requestFocus();
        }));
    }

    @Override
    protected void discardChanges() {
        // A bound JavaFX property cannot be set, so it must be unbound before setting false.
        unsavedChangesProperty().unbind();
        unsavedChangesProperty().set(false);
    }

    @Override
    protected QuotaCheckTask createQuotaCheckTask() {
        // Unsaved changes check the quota against the browser's category edits; otherwise the
        // current backup set is checked.
        return unsavedChangesProperty().get()
                        ? new CheckQuotaOnCategoriesChangeTask(getQuotaProgressBar(), categoriesBrowser)
                        : new CheckQuotaWithoutBackupSetChangeTask(getQuotaProgressBar());
    }

    @Override
    protected void onQuotaCheckSucceeded() {
        // replace the included categories with a fresh copy of themselves
        final List<Category> includedCategories = new ArrayList<>(categoriesBrowser.getIncludedCategories());
        categoriesBrowser.getIncludedCategories().clear();
        categoriesBrowser.getIncludedCategories().addAll(includedCategories);

        // The display is refreshed only when nothing is unsaved, so the user's pending category
        // edits are kept.
        if (!unsavedChangesProperty().get()) {
            refreshQuotaDisplay();
        }
    }

    @Override
    protected SaveTask createSaveTask() {
        // Null is passed when no quota check has succeeded since the last load.
        return new SaveCategoriesTask(categoriesBrowser,
                getLastCheckQuotaTask() == null
                        ? null : getLastCheckQuotaTask().createBackupSet());
    }
}
