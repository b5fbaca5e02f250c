package unnamed;

import com.ralvotec.model.LocalRoot;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * The folder tree of the local file browser: "Local Computer" at the top, the drives below it,
 * then folders and files as they are loaded. Each node has a check box that shows (and edits)
 * its {@link LocalRoot}'s selected and indeterminate state.
 *
 * <p>
 * The tree does not load anything itself. It tells its listeners which node the user selected or
 * expanded, and the listener fetches the children and adds them with
 * {@link #addChild(LocalRootItem, LocalRootItem)}.
 * </p>
 */
public class LocalRootTree extends TreeView<LocalRoot> {

    /** Label of the top node, which has no path. */
    static final String TOP_NODE_LABEL = "Local Computer";

    /**
     * Told when a node becomes the selected one, by the user or by {@link #selectItem(LocalRootItem)}.
     */
    @FunctionalInterface
    public interface ItemSelectedListener {
        void onItemSelected(LocalRootItem item);
    }

    /**
     * Told when the user expands a node.
     */
    @FunctionalInterface
    public interface ItemExpandedListener {
        void onItemExpanded(LocalRootItem item);
    }

    /**
     * A node of the tree. Its children are loaded once, from outside; until then a folder shows
     * an expand arrow so that expanding it can trigger the load.
     */
    public static class LocalRootItem extends TreeItem<LocalRoot> {

        private final boolean folder;
        private boolean childrenLoaded = false;

        public LocalRootItem(LocalRoot value) {
            super(value);
            // The top node and drives count as folders; the check is made once, because the
            // tree asks isLeaf often.
            this.folder = value.getPath() == null || Files.isDirectory(value.getPath());
        }

        public boolean isChildrenLoaded() {
            return childrenLoaded;
        }

        public void markChildrenLoaded() {
            childrenLoaded = true;
        }

        /**
         * @return true for the top node, a drive or a folder
         */
        boolean isFolder() {
            return folder;
        }

        @Override
        public boolean isLeaf() {
            return childrenLoaded ? getChildren().isEmpty() : !folder;
        }
    }

    private final List<ItemSelectedListener> selectionListeners = new ArrayList<>();
    private final List<ItemExpandedListener> expansionListeners = new ArrayList<>();
    private LocalRootItem rootItem;
    /** Set while selectItem expands ancestors, so those expansions are not reported. */
    private boolean expandingForSelection = false;

    public LocalRootTree() {
        setShowRoot(true);
        setCellFactory(treeView -> new LocalRootCell());
        getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
            if (newItem instanceof LocalRootItem) {
                new ArrayList<>(selectionListeners).forEach(listener -> listener.onItemSelected((LocalRootItem) newItem));
            }
        });
    }

    /**
     * Adds a selection listener. A listener of the same class as one already added replaces it,
     * so a controller that registers its listener again each time it is reset does not pile up
     * listeners.
     *
     * @param listener called synchronously with the newly selected node
     */
    public void addSelectionListener(ItemSelectedListener listener) {
        selectionListeners.removeIf(existing -> existing.getClass() == listener.getClass());
        selectionListeners.add(listener);
    }

    /**
     * Adds an expansion listener; a listener of the same class as one already added replaces it.
     *
     * @param listener called synchronously with the node the user expanded
     */
    public void addExpansionListener(ItemExpandedListener listener) {
        expansionListeners.removeIf(existing -> existing.getClass() == listener.getClass());
        expansionListeners.add(listener);
    }

    /**
     * @return the top node, or null while the tree is cleared
     */
    public LocalRootItem getRootItem() {
        return rootItem;
    }

    /**
     * Finds a loaded node by its path.
     *
     * @param path the path as a string
     * @return the node, or null when it is not in the tree (or the text is not a path)
     */
    public TreeItem<LocalRoot> findItem(String path) {
        Path target;
        try {
            target = Paths.get(path);
        } catch (InvalidPathException ex) {
            return null;
        }
        TreeItem<LocalRoot> current = rootItem;
        while (current != null) {
            TreeItem<LocalRoot> next = null;
            for (TreeItem<LocalRoot> child : current.getChildren()) {
                Path childPath = child.getValue().getPath();
                if (childPath != null && target.startsWith(childPath)) {
                    if (childPath.equals(target)) {
                        return child;
                    }
                    next = child;
                    break;
                }
            }
            current = next;
        }
        return null;
    }

    /**
     * Selects the node, expanding its ancestors and scrolling to it. The selection listeners are
     * told. Nothing happens when the node is already selected.
     *
     * @param item the node to select
     */
    public void selectItem(LocalRootItem item) {
        if (getSelectionModel().getSelectedItem() == item) {
            return;
        }
        expandingForSelection = true;
        try {
            for (TreeItem<LocalRoot> ancestor = item.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                ancestor.setExpanded(true);
            }
        } finally {
            expandingForSelection = false;
        }
        getSelectionModel().select(item);
        int row = getRow(item);
        if (row >= 0) {
            scrollTo(row);
        }
    }

    /**
     * Appends a child to a node.
     *
     * @param parent the node
     * @param child  the new child
     */
    public void addChild(LocalRootItem parent, LocalRootItem child) {
        parent.getChildren().add(child);
    }

    /**
     * Starts again with a fresh "Local Computer" node, expanded and selected, so the selection
     * listeners load the drives. The listeners are kept.
     */
    public void reset() {
        LocalRootItem newRoot = new LocalRootItem(new LocalRoot());
        newRoot.setExpanded(true);
        newRoot.addEventHandler(TreeItem.<LocalRoot>branchExpandedEvent(), event -> {
            if (!expandingForSelection && event.getTreeItem() instanceof LocalRootItem) {
                LocalRootItem expanded = (LocalRootItem) event.getTreeItem();
                new ArrayList<>(expansionListeners).forEach(listener -> listener.onItemExpanded(expanded));
            }
        });
        rootItem = newRoot;
        setRoot(newRoot);
        selectItem(newRoot);
    }

    /**
     * Empties the tree.
     */
    public void clear() {
        rootItem = null;
        setRoot(null);
    }

    /**
     * The label shown for a node: the file or folder name, the drive's path, or the top node's
     * fixed label.
     */
    static String displayName(LocalRoot localRoot) {
        Path path = localRoot.getPath();
        if (path == null) {
            return TOP_NODE_LABEL;
        }
        return path.getFileName() == null ? path.toString() : path.getFileName().toString();
    }

    /**
     * Shows a node's name next to a check box bound both ways to the node's selected and
     * indeterminate state.
     */
    private static class LocalRootCell extends TreeCell<LocalRoot> {

        private final CheckBox checkBox = new CheckBox();
        private LocalRoot bound;

        @Override
        protected void updateItem(LocalRoot item, boolean empty) {
            super.updateItem(item, empty);
            bound = bindCheckBox(checkBox, bound, empty ? null : item);
            setText(bound == null ? null : displayName(item));
            setGraphic(bound == null ? null : checkBox);
        }
    }

    /**
     * Moves the check box's two-way binding from the node it was bound to (may be null) to the
     * given node (null for an empty cell), and returns the node it is now bound to.
     */
    static LocalRoot bindCheckBox(CheckBox checkBox, LocalRoot bound, LocalRoot item) {
        if (bound != null) {
            checkBox.selectedProperty().unbindBidirectional(bound.selectedProperty());
            checkBox.indeterminateProperty().unbindBidirectional(bound.indeterminateProperty());
        }
        if (item != null) {
            checkBox.selectedProperty().bindBidirectional(item.selectedProperty());
            checkBox.indeterminateProperty().bindBidirectional(item.indeterminateProperty());
        }
        return item;
    }
}
