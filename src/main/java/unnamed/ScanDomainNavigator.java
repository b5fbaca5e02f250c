/*
 * Keeps a lazily loaded file tree, an address bar and a content view in step while the user edits
 * which paths belong to a scan domain. Tree selection, tree expansion and typed addresses all end
 * in navigateToItem, which fetches a node's children from the backup service on first visit and
 * applies selection state to them. Checkbox and include-new-contents changes go through
 * domainState, which edits a copy of the scan domain; the change is then spread down and up the
 * tree. scanDomainChanged reports whether that copy differs from the domain passed to
 * setScanDomain, which must be called before any navigation or listener can run.
 */
package unnamed;

import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.ScanDomain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller that manages the {@link LocalFileBrowser} navigation and updates
 * both the {@link ScanDomainController} and the {@link LocalFileBrowser} data
 * models as the user interacts with the view.
 *
 * <p>
 * This class is responsible for handling user interactions within the file browser,
 * including node selection, expansion, and address input events.
 * </p>
 */
public class ScanDomainNavigator implements FileBrowserController {

    private static final Logger LOGGER = LogManager.getLogger(ScanDomainNavigator.class);
    private final LocalFileBrowser browser;
    /**
     * The domain given to setScanDomain, kept as the baseline that edits are compared against.
     */
    private ScanDomain scanDomain;
    /**
     * Controller over a copy of scanDomain; all user edits go here. It is null before
     * setScanDomain and after clear.
     */
    private ScanDomainController domainState;
    /**
     * Guards the two property listeners so selection states changed while propagating do not fire
     * another round of edits.
     */
    private boolean selectionUpdating = false;
    /**
     * Set while a navigation runs, so the selectItem call inside navigateToItem does not re-enter
     * through the selection listener.
     */
    private boolean navigating = false;
    private final BooleanProperty scanDomainChanged = new SimpleBooleanProperty();

    /**
     * Constructs a ScanDomainNavigator for the given file browser.
     *
     * @param localFileBrowser the file browser view to control
     */
    public ScanDomainNavigator(LocalFileBrowser localFileBrowser) {
        this.browser = localFileBrowser;
    }

    /**
     * Each navigation is wrapped in the navigating flag. The address handler does not check the
     * flag first, because typed input never comes from inside a navigation.
     */
    private void bindListeners() {
        browser.getTree().addSelectionListener(localTreeItem -> {
            if (navigating) {
                return;
            }
            navigating = true;
            navigateToItem(localTreeItem);
            navigating = false;
        });
        browser.getTree().addExpansionListener(localTreeItem -> {
            if (navigating) {
                return;
            }
            navigating = true;
            navigateToItem(localTreeItem);
            navigating = false;
        });
        browser.getAddressBar().setOnAddressEntered(address -> {
            navigating = true;
            navigateToAddress(address);
            navigating = false;
        });
    }

    /**
     * Takes one of three routes: a node already in the tree, an unreachable path that is only
     * logged, or a reachable path whose ancestors are loaded one by one.
     */
    private void navigateToAddress(String address) {
        LOGGER.trace("User tries to jump to: {}", address);
        // Check if the path is already known, navigate if so
        TreeItem<LocalRoot> needle = browser.getTree().findItem(address);
        if (needle != null) {
            navigateToItem((LocalRootTree.LocalRootItem) needle);
            return;
        }
        // Check if we can reach the path within the current scan domain
        if (!AppContext.INSTANCE.getBackupService().isPathValid(
                address,
                domainState.getScanDomain())) {
            LOGGER.trace("User attempted to navigate to unreachable address: {}", address);
            return;
        }

        // Path is not found, but it is reachable
        TreeItem<LocalRoot> item = navigateToPath(Paths.get(address));
        // navigateToPath has loaded every ancestor, so the target node now exists; the refresh
        // then redraws the tree with the new items.
        navigateToItem((LocalRootTree.LocalRootItem) item);
        browser.getTree().refresh();
    }

    /**
     * Walks up to the null parent, then loads each level on the way back down. For a path like
     * C:\a\b, it resolves C:\ first, then C:\a, then C:\a\b, and each findItem finds its node
     * among the children its parent just loaded.
     */
    private TreeItem<LocalRoot> navigateToPath(Path path) {
        if (path == null) {
            return browser.getTree().getRootItem();
        }
        navigateToPath(path.getParent());
        // Load the parent first so its children can be attached
        TreeItem<LocalRoot> pathNode = browser.getTree().findItem(path.toString());
        loadChildren((LocalRootTree.LocalRootItem) pathNode);
        return pathNode;
    }

    /**
     * Loads the children before updating the view, so the content view shows the node's contents
     * and not an empty list.
     */
    private void navigateToItem(LocalRootTree.LocalRootItem localTreeItem) {
        LOGGER.trace("User is navigating to: {}", ScanDomains.toLogString(localTreeItem.getValue().getPath()));
        loadChildren(localTreeItem);
        // Only the top item has a null path, and its address is shown as the fixed label.
        browser.getAddressBar().setAddress(localTreeItem.getValue().getPath() == null ?
                "Local Computer" : localTreeItem.getValue().getPath().toString());
        browser.getTree().selectItem(localTreeItem);
        browser.getContentView().showContents(localTreeItem);
    }

    /**
     * Runs at most once per item, because markChildrenLoaded makes every later call return at
     * once.
     */
    private void loadChildren(LocalRootTree.LocalRootItem localTreeItem) {
        if (localTreeItem.isChildrenLoaded()) {
            return;
        }
        // Device children are listed without a domain, while other folders are listed inside the
        // edited scan domain.
        List<LocalRoot> children = localTreeItem.getValue().isDevice() ?
                AppContext.INSTANCE.getBackupService().getChildren(localTreeItem.getValue()) :
                AppContext.INSTANCE.getBackupService().getChildrenInDomain(localTreeItem.getValue(), domainState.getScanDomain());
        // Set initial selection state for children
        new ScanDomainController(scanDomain).applyToChildren(localTreeItem.getValue(), children);
        // This runs after the saved-domain pass, so wherever both controllers set a state,
        // domainState's value is what remains.
        domainState.applyToChildren(localTreeItem.getValue(), children);
        children.forEach(childRoot -> {
            LocalRootTree.LocalRootItem newChildItem = new LocalRootTree.LocalRootItem(childRoot);
            browser.getTree().addChild(localTreeItem, newChildItem);
            addItemListeners(newChildItem);
        });
        localTreeItem.markChildrenLoaded();
    }

    /**
     * Sets the scan domain for this navigator and initializes the file browser tree
     * with the selection defined by {@code scanDomain}.
     *
     * @param scanDomain the initial selection domain
     */
    public void setScanDomain(ScanDomain scanDomain) {
        this.scanDomain = scanDomain;
        // The copy lets edits leave the baseline untouched, so refreshScanDomainChanged starts out
        // false until the user changes something.
        this.domainState = new ScanDomainController(ScanDomains.copy(this.scanDomain));
        bindListeners();
        browser.getTree().reset();
        addItemListeners(browser.getTree().getRootItem());
        refreshScanDomainChanged();
    }

    /**
     * Clears all state held by this navigator, including the scan domain,
     * domain controller, and browser contents.
     */
    public void clear() {
        // setScanDomain must be called again before the next navigation or item listener, because
        // these read domainState.
        scanDomainChanged.set(false);
        scanDomain = null;
        domainState = null;
        browser.getTree().clear();
        browser.getContentView().clear();
    }

    /**
     * Sets the item's state from domainState before adding the listeners, so this first update
     * fires neither of them.
     */
    public void addItemListeners(LocalRootTree.LocalRootItem localRootTreeItem) {
        domainState.updateSelectionState(localRootTreeItem.getValue());
        localRootTreeItem.getValue().selectedProperty().addListener(new SelectionListener(localRootTreeItem));
        localRootTreeItem.getValue().includeNewContentsProperty().addListener(new IncludeNewContentsListener(localRootTreeItem));
    }

    /**
     * Updates the item first, then its loaded descendants, then its ancestors.
     */
    private void propagateSelection(TreeItem<LocalRoot> localTreeItem) {
        domainState.updateSelectionState(localTreeItem.getValue());
        updateChildrenSelection(localTreeItem);
        updateParentSelection(localTreeItem);
    }

    /**
     * Descends into a child only when its selected or indeterminate flag changed, so unchanged
     * subtrees are skipped. Only children already in the tree are visited.
     */
    private void updateChildrenSelection(TreeItem<LocalRoot> localTreeItem) {
        localTreeItem.getChildren().forEach(child -> {
            boolean oldSelectedValue = child.getValue().selectedProperty().get();
            boolean oldIndeterminateValue = child.getValue().indeterminateProperty().get();
            domainState.updateSelectionState(child.getValue());
            if (oldSelectedValue != child.getValue().selectedProperty().get() ||
                    oldIndeterminateValue != child.getValue().indeterminateProperty().get()) {
                updateChildrenSelection(child);
            }
        });
    }

    /**
     * Climbs until it reaches the top item or an ancestor whose flags did not change, since
     * nothing higher can change after that.
     */
    private void updateParentSelection(TreeItem<LocalRoot> localTreeItem) {
        TreeItem<LocalRoot> parent = localTreeItem.getParent();
        if (parent == null) {
            return;
        }
        boolean oldSelectedValue = parent.getValue().selectedProperty().get();
        boolean oldIndeterminateValue = parent.getValue().indeterminateProperty().get();
        domainState.updateSelectionState(parent.getValue());
        if (oldSelectedValue != parent.getValue().selectedProperty().get() ||
                oldIndeterminateValue != parent.getValue().indeterminateProperty().get()) {
            updateParentSelection(parent);
        }
    }

    public BooleanProperty scanDomainChangedProperty() {
        return scanDomainChanged;
    }

    /**
     * Compares the baseline with the edited copy. Reverting an edit therefore sets the property
     * back to false.
     */
    private void refreshScanDomainChanged() {
        LOGGER.trace("Refreshing Scan Domain Changed Property");
        scanDomainChanged.set(!ScanDomains.areEqual(this.scanDomain, domainState.getScanDomain()));
        LOGGER.trace("Finished Refreshing");
    }

    /**
     * Returns a list of children that have already been navigated to.
     *
     * @param localRootPath the path of the parent LocalRoot
     * @return a list of known child paths as strings
     */
    public List<String> knownChildren(String localRootPath) {
        // The path must already be in the tree. The result lists only children that have been
        // loaded there, not everything on disk.
        TreeItem<LocalRoot> treeNode = browser.getTree().findItem(localRootPath);
        List<String> knownChildren = new ArrayList<>();
        treeNode.getChildren().forEach(child -> knownChildren.add(child.getValue().getPath().toString()));
        return knownChildren;
    }

    /**
     * The value is read as a number: exactly 1 turns include-new-contents on, and any other value
     * turns it off. For example, 1 gives true, while 0 or 2 give false.
     */
    private class IncludeNewContentsListener implements ChangeListener<Number> {
            private final LocalRootTree.LocalRootItem localRootItem;

        public IncludeNewContentsListener(LocalRootTree.LocalRootItem localRootTreeItem) {
            localRootItem = localRootTreeItem;
        }

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            if (selectionUpdating) {
                return;
            }
            selectionUpdating = true;
            if (1 == newValue.intValue()) {
                domainState.setIncludeNewContents(
                        localRootItem.getValue(),
                        true,
                        ScanDomainNavigator.this);
            } else {
                domainState.setIncludeNewContents(localRootItem.getValue(), false, ScanDomainNavigator.this);
            }
            propagateSelection(localRootItem);
            refreshScanDomainChanged();
            selectionUpdating = false;
        }
    }

    private class SelectionListener implements ChangeListener<Boolean> {
        private final LocalRootTree.LocalRootItem localRootItem;

        public SelectionListener(LocalRootTree.LocalRootItem localRootTreeItem) {
            localRootItem = localRootTreeItem;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (selectionUpdating) {
                return;
            }
            selectionUpdating = true;
            // Checking a device includes each child already loaded under it, and also sets
            // include-new-contents on the device so that children not yet listed are covered.
            if (newValue) {
                if (localRootItem.getValue().isDevice()) {
                    localRootItem.getChildren().forEach(child -> domainState.include(child.getValue()));
                    domainState.setIncludeNewContents(
                            localRootItem.getValue(),
                            true,
                            ScanDomainNavigator.this);
                } else {
                    domainState.include(localRootItem.getValue());
                }
            } else {
                domainState.exclude(localRootItem.getValue(), ScanDomainNavigator.this);
            }
            propagateSelection(localRootItem);
            refreshScanDomainChanged();
            selectionUpdating = false;
        }
    }

    /**
     * Returns the controller holding the edited domain, or null before setScanDomain and after
     * clear.
     */
    public ScanDomainController getDomainState() {
        return domainState;
    }
}
