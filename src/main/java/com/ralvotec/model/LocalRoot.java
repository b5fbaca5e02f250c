package com.ralvotec.model;

import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A node of the local file tree: the "Local Computer" top node (no path; its children are the
 * drives), a drive, a folder or a file. Only files carry a size and a backed-up flag.
 * <p>
 * The JavaFX properties hold the node's state in the manual selection, which
 * {@code ScanDomainController} sets: selected (the node is included), indeterminate (part of
 * what is under it is included) and include-new-contents (1 = on, any other value = off). They
 * stay on this side of the messaging channel, as does the parent: the client links the children
 * it receives to the node it asked about. The path crosses through {@link PathAdapter}.
 */
public class LocalRoot {

    private LocalRoot parent;
    private Path path;
    private long size;
    private boolean backedUp;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final BooleanProperty indeterminate = new SimpleBooleanProperty(false);
    private final IntegerProperty includeNewContents = new SimpleIntegerProperty(0);

    public LocalRoot() {
    }

    public LocalRoot(LocalRoot parent, Path path) {
        this.parent = parent;
        this.path = path;
    }

    public LocalRoot(LocalRoot parent, Path path, long size, boolean backedUp) {
        this(parent, path);
        this.size = size;
        this.backedUp = backedUp;
    }

    @XmlTransient
    public LocalRoot getParent() {
        return parent;
    }

    public void setParent(LocalRoot parent) {
        this.parent = parent;
    }

    /**
     * @return the path, or null for the top node
     */
    @XmlJavaTypeAdapter(PathAdapter.class)
    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * @return the file size in bytes; 0 for folders and drives
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return true for a file with a version in the backup
     */
    public boolean getBackedUp() {
        return backedUp;
    }

    public void setBackedUp(boolean backedUp) {
        this.backedUp = backedUp;
    }

    /**
     * @return true for the top node, which has no path and whose children are the drives
     */
    public boolean isDevice() {
        return path == null;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public BooleanProperty indeterminateProperty() {
        return indeterminate;
    }

    public IntegerProperty includeNewContentsProperty() {
        return includeNewContents;
    }

    @Override
    public String toString() {
        return "LocalRoot{path=" + path + ", size=" + size + ", backedUp=" + backedUp + "}";
    }
}
