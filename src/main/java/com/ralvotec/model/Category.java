package com.ralvotec.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A category of files in the backup set: a standard or custom category read from its definition
 * file, or the manual selection. The scan domain says which files belong to it; the excluded
 * files are the ones the user unticked in the categories-files editor.
 * <p>
 * Two categories are equal when their ids are, whatever their names, sizes or scan domains, so
 * a category from the database, one received over the messaging channel and a reloaded one all
 * find each other. The get/set pairs let JAXB carry it in the messages.
 */
public class Category {

    private long id;
    private String name;
    /** Null for the manual selection, which hides it from the category lists. */
    private String cssClass;
    /** File name in the categories folder, "custom_" prefix included; may be null. */
    private String definitionFile;
    private ScanDomain scanDomain;
    private final Set<String> includedFiles;
    private final Set<String> excludedFiles;
    /** Total size of the category's files, in bytes. */
    private long size;
    /** Number of the category's files. */
    private long files;

    public Category() {
        this.includedFiles = new HashSet<>();
        this.excludedFiles = new HashSet<>();
    }

    public Category(long id, String name, String cssClass, String definitionFile) {
        this();
        this.id = id;
        this.name = name;
        this.cssClass = cssClass;
        this.definitionFile = definitionFile;
    }

    /**
     * Creates a category that has no definition file, such as the manual selection, from its
     * scan domain alone.
     */
    public Category(long id, ScanDomain scanDomain, Set<String> includedFiles,
            Set<String> excludedFiles) {
        this.id = id;
        this.scanDomain = scanDomain;
        this.includedFiles = includedFiles;
        this.excludedFiles = excludedFiles;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public String getDefinitionFile() {
        return definitionFile;
    }

    public void setDefinitionFile(String definitionFile) {
        this.definitionFile = definitionFile;
    }

    public ScanDomain getScanDomain() {
        return scanDomain;
    }

    public void setScanDomain(ScanDomain scanDomain) {
        this.scanDomain = scanDomain;
    }

    /**
     * @return the live set of file paths left out of this category; callers change it in place
     */
    public Set<String> getExcludedFiles() {
        return excludedFiles;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFiles() {
        return files;
    }

    public void setFiles(long files) {
        this.files = files;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Category && ((Category) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Category{id=" + id + ", name=" + name + ", definitionFile=" + definitionFile
                + ", includedFiles=" + includedFiles.size()
                + ", excludedFiles=" + excludedFiles.size()
                + ", files=" + files + ", size=" + size + "}";
    }
}
