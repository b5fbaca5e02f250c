package unnamed;

import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The console's main window: the Categories panel and the Local Files panel, each with its own
 * quota bar and backup buttons, a navigation bar to switch between them, and a Status button that
 * opens the status window. {@link Main} launches it once the console is connected to the service.
 */
public class ConsoleWindow extends Application {

    private static final Logger LOGGER = LogManager.getLogger(ConsoleWindow.class);

    private static Stage stage;
    private static StatusWindow statusWindow;

    private CategoriesManagementController categoriesController;
    private LocalFilesManagementController localFilesController;
    private Node categoriesPanel;
    private Node localFilesPanel;
    /**
     * The controller of the panel shown now; it gets the window's close request.
     */
    private BackupControlPanel shownController;

    static Stage getStage() {
        return stage;
    }

    static StatusWindow getStatusWindow() {
        return statusWindow;
    }

    @Override
    public void start(Stage primaryStage) {
        LOGGER.info("Starting the console window");
        stage = primaryStage;

        // The client's reloads and event replay queue work on the UI thread, so they run only
        // now that the toolkit is up.
        final BackupService backupService = AppContext.INSTANCE.getBackupService();
        backupService.reloadCategories();
        backupService.reloadQuotaImpact();

        statusWindow = new StatusWindow();
        final BackupEventSource backupEventSource = backupService.getBackupEventSource();
        backupEventSource.setHandler(statusWindow);
        backupEventSource.initialize();

        categoriesPanel = createCategoriesPanel();
        localFilesPanel = createLocalFilesPanel();

        final Button categoriesButton = new Button("Categories");
        final Button localFilesButton = new Button("Local Files");
        final Button statusButton = new Button("Status");

        // Each navigation button runs the callbacks of the panel it leaves: going to Local Files
        // leaves Categories, and the other way round.
        final ComponentHolder<ActionCallback> categoriesNavigation = new ComponentHolder<>();
        final ComponentHolder<ActionCallback> localFilesNavigation = new ComponentHolder<>();
        localFilesController.registerComponent(categoriesNavigation);
        categoriesController.registerComponent(localFilesNavigation);

        categoriesButton.setOnAction(event -> navigate(categoriesNavigation, categoriesPanel, categoriesController));
        localFilesButton.setOnAction(event -> navigate(localFilesNavigation, localFilesPanel, localFilesController));
        statusButton.setOnAction(event -> statusWindow.show());

        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        final HBox navigationBar = new HBox(8, categoriesButton, localFilesButton, spacer, statusButton);
        navigationBar.setPadding(new Insets(8));
        navigationBar.setAlignment(Pos.CENTER_LEFT);

        final StackPane panels = new StackPane(categoriesPanel, localFilesPanel);
        final BorderPane root = new BorderPane(panels);
        root.setTop(navigationBar);

        showPanel(categoriesPanel, categoriesController);

        primaryStage.setTitle("Backup Console");
        primaryStage.setScene(new Scene(root, 960, 640));
        primaryStage.setOnCloseRequest(this::onCloseRequest);
        // The status window closes with the main window, which ends the program.
        primaryStage.setOnHidden(event -> Platform.exit());
        primaryStage.show();
    }

    /**
     * The browser and the files editor share one area, and so do their action bars; the
     * controller swaps them. Backup and Pause share one cell and the controller brings the one
     * that applies to the front.
     */
    private Node createCategoriesPanel() {
        final CategoriesBrowser categoriesBrowser = new CategoriesBrowser();
        final CategoriesFilesEditor categoriesFilesEditor = new CategoriesFilesEditor();
        final SearchBox searchBox = new SearchBox();
        final QuotaProgressBar quotaProgressBar = new QuotaProgressBar();

        final GridPane categoriesBrowserGridPane = new GridPane();
        categoriesBrowserGridPane.add(categoriesBrowser, 0, 0);
        GridPane.setHgrow(categoriesBrowser, Priority.ALWAYS);
        GridPane.setVgrow(categoriesBrowser, Priority.ALWAYS);

        final GridPane categoriesFilesEditorGridPane = new GridPane();
        categoriesFilesEditorGridPane.setVgap(8);
        categoriesFilesEditorGridPane.setPadding(new Insets(8));
        categoriesFilesEditorGridPane.add(searchBox, 0, 0);
        categoriesFilesEditorGridPane.add(categoriesFilesEditor, 0, 1);
        GridPane.setHgrow(categoriesFilesEditor, Priority.ALWAYS);
        GridPane.setVgrow(categoriesFilesEditor, Priority.ALWAYS);

        final Button resetButton = new Button("Reset");
        final Button checkQuotaButton = new Button("Check Quota");
        final Button saveButton = new Button("Save");
        final Button backupButton = new Button("Backup");
        final Button pauseBackupButton = new Button("Pause");
        final GridPane categoryBrowserActions = createActionBar(resetButton, checkQuotaButton, saveButton,
                backupButton, pauseBackupButton);

        final Button cancelCategoryChanges = new Button("Cancel");
        final Button saveCategoryChanges = new Button("Save Changes");
        final GridPane categoryFilesEditorActions = new GridPane();
        categoryFilesEditorActions.setHgap(8);
        categoryFilesEditorActions.setPadding(new Insets(8));
        categoryFilesEditorActions.setAlignment(Pos.CENTER_RIGHT);
        categoryFilesEditorActions.addRow(0, cancelCategoryChanges, saveCategoryChanges);

        categoriesController = new CategoriesManagementController(categoryBrowserActions,
                categoryFilesEditorActions, categoriesBrowserGridPane, categoriesFilesEditorGridPane,
                categoriesBrowser, categoriesFilesEditor, quotaProgressBar,
                resetButton, checkQuotaButton, saveButton, backupButton, pauseBackupButton,
                cancelCategoryChanges, saveCategoryChanges, searchBox);

        final StackPane content = new StackPane(categoriesBrowserGridPane, categoriesFilesEditorGridPane);
        final StackPane actions = new StackPane(categoryBrowserActions, categoryFilesEditorActions);
        return createPanel(quotaProgressBar, content, actions);
    }

    private Node createLocalFilesPanel() {
        final LocalFileBrowser localFileBrowser = new LocalFileBrowser();
        final QuotaProgressBar quotaProgressBar = new QuotaProgressBar();

        final Button resetButton = new Button("Reset");
        final Button checkQuotaButton = new Button("Check Quota");
        final Button saveButton = new Button("Save");
        final Button backupButton = new Button("Backup");
        final Button pauseBackupButton = new Button("Pause");
        final GridPane actions = createActionBar(resetButton, checkQuotaButton, saveButton, backupButton,
                pauseBackupButton);

        localFilesController = new LocalFilesManagementController(localFileBrowser, quotaProgressBar,
                resetButton, checkQuotaButton, saveButton, backupButton, pauseBackupButton);

        return createPanel(quotaProgressBar, localFileBrowser, actions);
    }

    /**
     * Reset, Check Quota and Save, then Backup and Pause stacked in the last cell.
     */
    private static GridPane createActionBar(Button resetButton, Button checkQuotaButton, Button saveButton,
            Button backupButton, Button pauseBackupButton) {
        backupButton.setMaxWidth(Double.MAX_VALUE);
        pauseBackupButton.setMaxWidth(Double.MAX_VALUE);
        final GridPane actionBar = new GridPane();
        actionBar.setHgap(8);
        actionBar.setPadding(new Insets(8));
        actionBar.setAlignment(Pos.CENTER_RIGHT);
        actionBar.addRow(0, resetButton, checkQuotaButton, saveButton,
                new StackPane(pauseBackupButton, backupButton));
        return actionBar;
    }

    /**
     * The quota bar on top, the content in the middle and the actions below.
     */
    private static Node createPanel(QuotaProgressBar quotaProgressBar, Node content, Node actions) {
        final VBox top = new VBox(quotaProgressBar);
        top.setPadding(new Insets(0, 8, 0, 8));
        final BorderPane panel = new BorderPane(content);
        panel.setTop(top);
        panel.setBottom(actions);
        return panel;
    }

    /**
     * Runs the navigation callbacks and, unless one of them returns false, shows the panel.
     * Choosing the panel already shown does nothing.
     */
    private void navigate(ComponentHolder<ActionCallback> navigation, Node panel, BackupControlPanel controller) {
        if (shownController == controller) {
            return;
        }
        final List<ActionCallback> callbacks = navigation.getCallbacks().getRegistered();
        for (ActionCallback callback : callbacks) {
            if (!callback.execute()) {
                return;
            }
        }
        showPanel(panel, controller);
    }

    /**
     * Shows the panel and refreshes it, which loads its data.
     */
    private void showPanel(Node panel, BackupControlPanel controller) {
        categoriesPanel.setVisible(panel == categoriesPanel);
        localFilesPanel.setVisible(panel == localFilesPanel);
        panel.toFront();
        shownController = controller;
        controller.refreshQuotaDisplay();
    }

    private void onCloseRequest(WindowEvent event) {
        shownController.onWindowClose(event);
    }
}
