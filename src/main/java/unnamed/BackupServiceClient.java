package unnamed;

import com.ralvotec.backup.localmessaging.AvailableCategoriesResponseWaiter;
import com.ralvotec.backup.localmessaging.BackupSetResponseWaiter;
import com.ralvotec.backup.localmessaging.CancelBackupCompletedWaiter;
import com.ralvotec.backup.localmessaging.CancelBackupMessage;
import com.ralvotec.backup.localmessaging.CancelScanCompletedWaiter;
import com.ralvotec.backup.localmessaging.CancelScanMessage;
import com.ralvotec.backup.localmessaging.SaveBackupSetResultsListener;
import com.ralvotec.backup.localmessaging.ScanResultsListener;
import com.ralvotec.backup.localmessaging.PauseBackupMessage;
import com.ralvotec.backup.localmessaging.RequestAvailableCategoriesMessage;
import com.ralvotec.backup.localmessaging.RequestBackupMessage;
import com.ralvotec.backup.localmessaging.RequestBackupSetMessage;
import com.ralvotec.backup.localmessaging.RequestCategoriesFilesMessage;
import com.ralvotec.backup.localmessaging.RequestChildrenMessage;
import com.ralvotec.backup.localmessaging.RequestDeleteCategoryMessage;
import com.ralvotec.backup.localmessaging.RequestIncludedCategoriesMessage;
import com.ralvotec.backup.localmessaging.RequestManualSelectionMessage;
import com.ralvotec.backup.localmessaging.RequestSaveCategoriesFilesMessage;
import com.ralvotec.backup.localmessaging.RequestSaveCategoriesMessage;
import com.ralvotec.backup.localmessaging.RequestSaveManualSelectionMessage;
import com.ralvotec.backup.localmessaging.RequestScanBackupSetMessage;
import com.ralvotec.backup.localmessaging.RequestScanCategoriesMessage;
import com.ralvotec.backup.localmessaging.RequestScanManualSelectionMessage;
import com.ralvotec.backup.localmessaging.RequestValidatePathMessage;
import com.ralvotec.backup.localmessaging.CategoriesFilesResponseWaiter;
import com.ralvotec.backup.localmessaging.ChildrenResponseWaiter;
import com.ralvotec.backup.localmessaging.DeleteCategoryResultWaiter;
import com.ralvotec.backup.localmessaging.IncludedCategoriesResponseWaiter;
import com.ralvotec.backup.localmessaging.ManualSelectionResponseWaiter;
import com.ralvotec.backup.localmessaging.PathStatusResponseWaiter;
import com.ralvotec.backup.localmessaging.PauseBackupCompletedWaiter;
import com.ralvotec.backup.localmessaging.RequestBackupResultWaiter;
import com.ralvotec.backup.localmessaging.events.BackupEventDispatcher;
import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements BackupService for the UI context.
 *
 * <p>This implementation acts as a client for background operations: each request is
 * sent through the local messaging system and the call waits until the reply arrives.
 *
 * <p><b>Usage Notes:</b></p>
 * <ul>
 *   <li>This class must be used only within the UI context.</li>
 *   <li>All interactions should go through the {@link BackupService} interface.</li>
 * </ul>
 */
public class BackupServiceClient implements BackupService {

    /**
     * The logger is created once for the class and shared by every instance.
     */
    private static final Logger LOGGER = LogManager.getLogger(BackupServiceClient.class);
    /**
     * Exposed through getBackupInProgressProperty so JavaFX views can bind to it. It starts as
     * false.
     */
    private final BooleanProperty backupInProgress = new SimpleBooleanProperty(false);
    /**
     * reloadQuotaImpact sets this from the latest quota impact, and always does so on the UI
     * thread.
     */
    private final BooleanProperty quotaPending = new SimpleBooleanProperty(false);
    /**
     * This is null until reloadCategories runs, and reloadCategories replaces the whole list.
     */
    private List<Category> availableCategories;
    /**
     * reloadCategories fills this, and a successful saveCategories replaces it with the list the
     * caller passed in.
     */
    private List<Category> includedCategories;
    /**
     * This is null until reloadQuotaImpact runs. The scan methods return their results without
     * storing them here.
     */
    private QuotaImpact quotaImpact;
    /**
     * A successful saveManualSelection replaces this cache, and so does every
     * refreshManualSelection.
     */
    private ScanDomain manualSelection;

    /**
     * getBackupEventSource returns this same dispatcher every time, so all subscribers share one
     * event source.
     */
    private final BackupEventSource backupEvents = new BackupEventDispatcher();
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);

    /**
     * Uses background event messaging for all logic required to scan contents selected by the user.
     * @param manualSelection the directories and files selected by the user
     */
    @Override
    public QuotaImpact scanManualSelection(ScanDomain manualSelection) {
        RequestScanManualSelectionMessage requestScanMessage = new RequestScanManualSelectionMessage(manualSelection);
        ScanResultsListener scanResultsMessageHandler = new ScanResultsListener();
        // The listener is registered before the request is sent, so a reply that arrives right
        // away is still caught.
        AppContext.INSTANCE.getMessageBus().registerHandler(scanResultsMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestScanMessage);
        // The calling thread blocks here, polling, until the listener holds the reply. On the
        // JavaFX application thread this freezes the UI for the whole scan.
        while (!scanResultsMessageHandler.isReady()) {
            ThreadUtils.waitBriefly();
        }
        // Discard handler after process is complete
        AppContext.INSTANCE.getMessageBus().unregisterHandler(scanResultsMessageHandler);
        // Only the quota impact is returned. The cached quotaImpact field stays as it was.
        return scanResultsMessageHandler.getResult().getQuotaImpact();
    }

    /**
     * Uses background event messaging for all logic required to scan category contents.
     *
     * @param categories the categories to be included in the backup
     */
    @Override
    public QuotaImpact scanCategories(List<Category> categories) {
        RequestScanCategoriesMessage requestScanCategoriesMessage = new RequestScanCategoriesMessage(categories);
        ScanResultsListener scanResultsMessageHandler = new ScanResultsListener();
        // This uses the same register-then-send order as scanManualSelection.
        AppContext.INSTANCE.getMessageBus().registerHandler(scanResultsMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestScanCategoriesMessage);
        // The caller blocks until the scan result arrives.
        while (!scanResultsMessageHandler.isReady()) {
            ThreadUtils.waitBriefly();
        }
        // Discard handler after process is complete
        AppContext.INSTANCE.getMessageBus().unregisterHandler(scanResultsMessageHandler);
        return scanResultsMessageHandler.getResult().getQuotaImpact();
    }

    /**
     * Scans all files in the current backup set.
     * Uses background event messaging for all logic.
     */
    @Override
    public QuotaImpact scanBackupSet() {
        RequestScanBackupSetMessage requestScanBackupSet = new RequestScanBackupSetMessage();
        ScanResultsListener scanResultsMessageHandler = new ScanResultsListener();
        // This uses the same register-then-send order as the other scans.
        AppContext.INSTANCE.getMessageBus().registerHandler(scanResultsMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestScanBackupSet);
        while (!scanResultsMessageHandler.isReady()) {
            ThreadUtils.waitBriefly();
        }
        // Discard handler after process is complete
        AppContext.INSTANCE.getMessageBus().unregisterHandler(scanResultsMessageHandler);
        return scanResultsMessageHandler.getResult().getQuotaImpact();
    }

    /**
     * Cancels the current scan operation.
     * Uses background event messaging for cancellation logic.
     */
    @Override
    public void cancelScan() {
        CancelScanCompletedWaiter cancelScanCompletedMessageHandler = new CancelScanCompletedWaiter();
        AppContext.INSTANCE.getMessageBus().registerHandler(cancelScanCompletedMessageHandler);
        // The waiter is registered before the cancel message goes out, so the completion reply
        // cannot slip past it.
        AppContext.INSTANCE.getMessageBus().sendMessage(new CancelScanMessage());
        // The method returns only after the completion message has arrived, so callers can treat
        // the scan as ended.
        while (!cancelScanCompletedMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
    }

    /**
     * Saves the given ScanDomain as the manual selection in the backup set.
     *
     * @param manualSelection the manual selection to save
     * @return true if saved successfully, false otherwise
     */
    @Override
    public boolean saveManualSelection(ScanDomain manualSelection, boolean usePendingBackupSet) {
        RequestSaveManualSelectionMessage requestSaveMessage =
                new RequestSaveManualSelectionMessage(manualSelection, usePendingBackupSet);
        SaveBackupSetResultsListener saveBackupSetResultsMessageHandler = new SaveBackupSetResultsListener();
        // The listener is registered before the save request is sent, so an early reply is still
        // caught.
        AppContext.INSTANCE.getMessageBus().registerHandler(saveBackupSetResultsMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestSaveMessage);
        while (!saveBackupSetResultsMessageHandler.isReady()) {
            ThreadUtils.waitBriefly();
        }
        // Discard handler after process is complete
        AppContext.INSTANCE.getMessageBus().unregisterHandler(saveBackupSetResultsMessageHandler);
        boolean successful = saveBackupSetResultsMessageHandler.getResult().getSuccessful();
        // The cache changes only when the save succeeds, so a failed save leaves the previous
        // selection in place.
        if (successful) {
            this.manualSelection = manualSelection;
        }
        return successful;
    }

    /**
     * Saves the given categories as the selected contents in the backup set.
     *
     * @param categories the categories to save
     * @return true if saved successfully, false otherwise
     */
    @Override
    public boolean saveCategories(List<Category> categories, boolean usePendingBackupSet) {
        RequestSaveCategoriesMessage requestSaveMessage = new RequestSaveCategoriesMessage(categories, usePendingBackupSet);
        SaveBackupSetResultsListener saveBackupSetResultsMessageHandler = new SaveBackupSetResultsListener();
        AppContext.INSTANCE.getMessageBus().registerHandler(saveBackupSetResultsMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestSaveMessage);
        while (!saveBackupSetResultsMessageHandler.isReady()) {
            ThreadUtils.waitBriefly();
        }
        // Discard handler after process is complete
        AppContext.INSTANCE.getMessageBus().unregisterHandler(saveBackupSetResultsMessageHandler);
        boolean successful = saveBackupSetResultsMessageHandler.getResult().getSuccessful();
        // Only a successful save replaces the cache. The caller's list is stored as is, and the
        // getters hand out copies of it.
        if (successful) {
            includedCategories = categories;
        }
        return successful;
    }

    /**
     * Starts the backup process.
     *
     * @return true if the backup started successfully, false otherwise
     */
    @Override
    public boolean startBackup() {
        RequestBackupMessage requestBackupMessage = new RequestBackupMessage();
        RequestBackupResultWaiter requestBackupResultMessageHandler = new RequestBackupResultWaiter();
        // The waiter is registered before the backup request is sent.
        AppContext.INSTANCE.getMessageBus().registerHandler(requestBackupResultMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestBackupMessage);
        while (!requestBackupResultMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        AppContext.INSTANCE.getMessageBus().unregisterHandler(requestBackupResultMessageHandler);
        // The result is true when the background reports that the backup started, not when the
        // backup has finished.
        return requestBackupResultMessageHandler.getRequestBackupResultMessage().getSuccessful();
    }

    /**
     * Cancels the current backup operation.
     * Uses background event messaging for cancellation logic.
     */
    @Override
    public void cancelBackup() {
        CancelBackupCompletedWaiter cancelBackupCompletedMessageHandler = new CancelBackupCompletedWaiter();
        AppContext.INSTANCE.getMessageBus().registerHandler(cancelBackupCompletedMessageHandler);
        // The waiter is registered before the cancel message goes out.
        AppContext.INSTANCE.getMessageBus().sendMessage(new CancelBackupMessage());
        // The method returns only after the cancel-completed reply has arrived.
        while (!cancelBackupCompletedMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
    }

    /**
     * Pauses the current backup operation.
     * Uses background event messaging for pause logic.
     */
    @Override
    public void pauseBackup() {
        PauseBackupCompletedWaiter messageHandler = new PauseBackupCompletedWaiter();
        AppContext.INSTANCE.getMessageBus().registerHandler(messageHandler);
        // The waiter is registered before the pause message goes out.
        AppContext.INSTANCE.getMessageBus().sendMessage(new PauseBackupMessage());
        // The method returns only after the pause-completed reply has arrived.
        while (!messageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
    }

    /**
     * Retrieves the available Categories.
     *
     * @return a list of available Categories
     */
    @Override
    public List<Category> getAvailableCategories() {
        // A copy is returned, so callers can change the list without touching the cache. This
        // throws NullPointerException if reloadCategories has not run yet.
        return new ArrayList<>(availableCategories);
    }

    /**
     * Retrieves the included categories.
     *
     * @return a list of included categories
     */
    @Override
    public List<Category> getIncludedCategories() {
        // A copy is returned, so the cache is not exposed. This throws NullPointerException if
        // neither reloadCategories nor a successful saveCategories has run.
        return new ArrayList<>(includedCategories);
    }

    /**
     * Retrieves the quota impact of the current selection.
     *
     * @return the QuotaImpact object
     */
    @Override
    public QuotaImpact getQuotaImpact() {
        // This may be null until reloadQuotaImpact has run at least once.
        return quotaImpact;
    }

    /**
     * Refreshes the quota impact.
     */
    @Override
    public void reloadQuotaImpact() {
        RequestBackupSetMessage requestBackupSetMessage = new RequestBackupSetMessage(null);
        // The waiter is built with this request's id so the reply can be tied to this request.
        BackupSetResponseWaiter backupSetMessageHandler = new BackupSetResponseWaiter(requestBackupSetMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(backupSetMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestBackupSetMessage);
        while (!backupSetMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        // The field is assigned on the calling thread, while the property update below is deferred
        // to the UI thread.
        quotaImpact = backupSetMessageHandler.getBackupSetMessage().getQuotaImpact();
        // JavaFX properties that views observe are changed on the UI thread. The lambda reads the
        // quotaImpact field when it runs, not when it is queued.
        AppContext.INSTANCE.runOnUiThread(() -> {
            quotaPending.set(quotaImpact.showsPendingOperations());
        });
    }

    /**
     * Throws IllegalStateException because this method is not available in the UI context.
     */
    @Override
    public void reloadBackupSetDetails() {
        throw new IllegalStateException("Not available in UI context.");
    }

    /**
     * Refreshes the categories from background messaging.
     */
    @Override
    public void reloadCategories() {
        RequestAvailableCategoriesMessage requestAvailableCategoriesMessage = new RequestAvailableCategoriesMessage(null);
        RequestIncludedCategoriesMessage requestIncludedCategoriesMessage = new RequestIncludedCategoriesMessage(null);
        // Each waiter gets the id of its own request, so the two replies are kept apart.
        AvailableCategoriesResponseWaiter availableCategoriesMessageHandler = new AvailableCategoriesResponseWaiter(requestAvailableCategoriesMessage.getRequestId());
        IncludedCategoriesResponseWaiter includedCategoriesMessageHandler = new IncludedCategoriesResponseWaiter(requestIncludedCategoriesMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(availableCategoriesMessageHandler);
        AppContext.INSTANCE.getMessageBus().registerHandler(includedCategoriesMessageHandler);
        // Both requests are sent before any waiting starts, so the background can answer them in
        // either order.
        AppContext.INSTANCE.getMessageBus().sendMessage(requestAvailableCategoriesMessage);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestIncludedCategoriesMessage);
        // The loop keeps polling until both replies have arrived.
        while (!availableCategoriesMessageHandler.isReceived() || !includedCategoriesMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        // Both caches are replaced together, and only after both replies are in.
        availableCategories = availableCategoriesMessageHandler.getAvailableCategoriesMessage().getCategories();
        includedCategories = includedCategoriesMessageHandler.getIncludedCategoriesMessage().getCategories();
    }

    /**
     * Retrieves the manual selection ScanDomain.
     *
     * @return the manual selection ScanDomain
     */
    @Override
    public ScanDomain getManualSelection() {
        // Every call fetches the selection from the background first, so the returned value
        // reflects the stored selection rather than an older cached one.
        refreshManualSelection();
        return manualSelection;
    }

    /**
     * Refreshes the manual selection from background messaging.
     */
    public void refreshManualSelection() {
        RequestManualSelectionMessage requestManualSelectionMessage = new RequestManualSelectionMessage(null);
        ManualSelectionResponseWaiter manualSelectionMessageHandler = new ManualSelectionResponseWaiter(requestManualSelectionMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(manualSelectionMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestManualSelectionMessage);
        while (!manualSelectionMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        manualSelection = manualSelectionMessageHandler.getManualSelectionMessage().getManualSelection();
    }

    /**
     * Provides the JavaFX BooleanProperty that tells whether a backup is running.
     *
     * @return the backup-in-progress property
     */
    @Override
    public BooleanProperty getBackupInProgressProperty() {
        return backupInProgress;
    }

    @Override
    public List<LocalRoot> getChildren(LocalRoot localComputer) {
        // This is the same request as getChildrenInDomain, but with no scan domain.
        RequestChildrenMessage requestChildrenMessage = new RequestChildrenMessage(localComputer, null);
        ChildrenResponseWaiter childrenMessageHandler = new ChildrenResponseWaiter(requestChildrenMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(childrenMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestChildrenMessage);
        while (!childrenMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        // Each returned child gets the queried node as its parent on this side, so callers receive
        // children already linked upward.
        childrenMessageHandler.getChildrenMessage().getChildren().forEach(child -> child.setParent(localComputer));
        return childrenMessageHandler.getChildrenMessage().getChildren();
    }

    @Override
    public List<LocalRoot> getChildrenInDomain(LocalRoot localRoot, ScanDomain context) {
        RequestChildrenMessage requestChildrenMessage = new RequestChildrenMessage(localRoot, context);
        ChildrenResponseWaiter childrenMessageHandler = new ChildrenResponseWaiter(requestChildrenMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(childrenMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestChildrenMessage);
        while (!childrenMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        // Each returned child gets localRoot as its parent before the list is returned.
        childrenMessageHandler.getChildrenMessage().getChildren().forEach(child -> child.setParent(localRoot));
        return childrenMessageHandler.getChildrenMessage().getChildren();
    }

    @Override
    public boolean isPathValid(String pathString, ScanDomain context) {
        // The path is checked against the given scan domain, not only for its existence.
        RequestValidatePathMessage requestValidatePathMessage = new RequestValidatePathMessage(pathString, context);
        PathStatusResponseWaiter pathStatusMessageHandler = new PathStatusResponseWaiter(requestValidatePathMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(pathStatusMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestValidatePathMessage);
        while (!pathStatusMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        return pathStatusMessageHandler.getPathStatusMessage().getValid();
    }

    @Override
    public File getCategoriesFilesFile(boolean pendingBackupSet) {
        RequestCategoriesFilesMessage requestCategoriesFilesMessage = new RequestCategoriesFilesMessage(pendingBackupSet);
        CategoriesFilesResponseWaiter categoriesFilesMessageHandler = new CategoriesFilesResponseWaiter(requestCategoriesFilesMessage.getRequestId());
        AppContext.INSTANCE.getMessageBus().registerHandler(categoriesFilesMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestCategoriesFilesMessage);
        while (!categoriesFilesMessageHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        // A null path from the background is returned as null instead of being wrapped in a File.
        return categoriesFilesMessageHandler.getCategoriesFilesMessage().getFilePath() == null ?
                null : new File(categoriesFilesMessageHandler.getCategoriesFilesMessage().getFilePath());
    }

    @Override
    public boolean saveCategoriesFilesChanges(List<CategoryBackupSetFile> categoriesFilesChanged, QuotaImpact quotaImpact) {
        // The caller's quota impact is sent along with the changed files. This method does not
        // update the cached quotaImpact.
        RequestSaveCategoriesFilesMessage requestSaveMessage = new RequestSaveCategoriesFilesMessage(categoriesFilesChanged, quotaImpact);
        SaveBackupSetResultsListener saveBackupSetResultsMessageHandler = new SaveBackupSetResultsListener();
        AppContext.INSTANCE.getMessageBus().registerHandler(saveBackupSetResultsMessageHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(requestSaveMessage);
        while (!saveBackupSetResultsMessageHandler.isReady()) {
            ThreadUtils.waitBriefly();
        }
        // Discard handler after process is complete
        AppContext.INSTANCE.getMessageBus().unregisterHandler(saveBackupSetResultsMessageHandler);
        return saveBackupSetResultsMessageHandler.getResult().getSuccessful();
    }

    @Override
    public BackupEventSource getBackupEventSource() {
        return backupEvents;
    }

    /**
     * This is true when the last refreshed quota impact shows pending operations.
     */
    public BooleanProperty quotaPendingProperty() {
        return quotaPending;
    }

    @Override
    public boolean deleteCategory(Category category) {
        RequestDeleteCategoryMessage message = new RequestDeleteCategoryMessage(category);
        DeleteCategoryResultWaiter resultHandler = new DeleteCategoryResultWaiter();
        AppContext.INSTANCE.getMessageBus().registerHandler(resultHandler);
        AppContext.INSTANCE.getMessageBus().sendMessage(message);
        while (!resultHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        AppContext.INSTANCE.getMessageBus().unregisterHandler(resultHandler);
        // After a successful delete both category caches are reloaded, so the getters reflect the
        // change.
        if (resultHandler.getDeleteCategoryResultMessage().getSuccessful()) {
            reloadCategories();
        }
        return resultHandler.getDeleteCategoryResultMessage().getSuccessful();
    }

    /**
     * This starts as false.
     */
    public BooleanProperty dirtyProperty() {
        return dirty;
    }
}
