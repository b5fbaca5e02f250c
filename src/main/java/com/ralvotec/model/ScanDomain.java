package com.ralvotec.model;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The part of the disk a category or the manual selection covers, plus the category rules that
 * filter the files in it.
 * <p>
 * A category definition fills the scan roots, the subfolder flag, the extensions, the excluded
 * paths and the path matching rules. The manual selection is kept per path in the included,
 * excluded and new-contents sets, which {@code ScanDomainController} edits; all paths there are
 * {@code Path.toString()} values. The object is mutable and edited in place, so callers that
 * need a baseline copy it first with {@code ScanDomains.copy}.
 * <p>
 * The plain get/set pairs let JAXB carry it in the messages and Gson save it. {@code Path}
 * lists cross JAXB through {@link PathAdapter}.
 */
public class ScanDomain {

    /** Folders (or drives) the domain starts from. */
    private Set<String> scanRoots = new HashSet<>();
    /** Whether everything under a scan root is in the domain, or only its direct contents. */
    private boolean includeScanRootsSubfolders;
    /** Manual selection: paths included together with what is under them. */
    private Set<String> includedPaths = new HashSet<>();
    /** Manual selection: paths left out although an included path is above them. */
    private Set<String> excludedSubpaths = new HashSet<>();
    /** Manual selection: included folders whose contents added later are included too. */
    private Set<String> newContentsPaths = new HashSet<>();
    /** Lower-case extensions without the dot; null or empty accepts every file. */
    private List<String> extensions;
    /** Category exclusions, matched as a suffix of the candidate path; null excludes nothing. */
    private List<Path> excludedPaths;
    /** A file must lie at or under a path ending with one of these; null accepts everything. */
    private List<Path> pathMatchingRules;
    /** The same rules for files without an extension. */
    private List<Path> pathMatchingRulesForExtensionlessFiles;
    private boolean includingHiddenContents;
    private boolean includingOSContents;

    public Set<String> getScanRoots() {
        return scanRoots;
    }

    public void setScanRoots(Set<String> scanRoots) {
        this.scanRoots = scanRoots;
    }

    public boolean getIncludeScanRootsSubfolders() {
        return includeScanRootsSubfolders;
    }

    public void setIncludeScanRootsSubfolders(boolean includeScanRootsSubfolders) {
        this.includeScanRootsSubfolders = includeScanRootsSubfolders;
    }

    public Set<String> getIncludedPaths() {
        return includedPaths;
    }

    public void setIncludedPaths(Set<String> includedPaths) {
        this.includedPaths = includedPaths;
    }

    public Set<String> getExcludedSubpaths() {
        return excludedSubpaths;
    }

    public void setExcludedSubpaths(Set<String> excludedSubpaths) {
        this.excludedSubpaths = excludedSubpaths;
    }

    public Set<String> getNewContentsPaths() {
        return newContentsPaths;
    }

    public void setNewContentsPaths(Set<String> newContentsPaths) {
        this.newContentsPaths = newContentsPaths;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<String> extensions) {
        this.extensions = extensions;
    }

    @XmlJavaTypeAdapter(PathAdapter.class)
    public List<Path> getExcludedPaths() {
        return excludedPaths;
    }

    public void setExcludedPaths(List<Path> excludedPaths) {
        this.excludedPaths = excludedPaths;
    }

    @XmlJavaTypeAdapter(PathAdapter.class)
    public List<Path> getPathMatchingRules() {
        return pathMatchingRules;
    }

    public void setPathMatchingRules(List<Path> pathMatchingRules) {
        this.pathMatchingRules = pathMatchingRules;
    }

    @XmlJavaTypeAdapter(PathAdapter.class)
    public List<Path> getPathMatchingRulesForExtensionlessFiles() {
        return pathMatchingRulesForExtensionlessFiles;
    }

    public void setPathMatchingRulesForExtensionlessFiles(
            List<Path> pathMatchingRulesForExtensionlessFiles) {
        this.pathMatchingRulesForExtensionlessFiles = pathMatchingRulesForExtensionlessFiles;
    }

    public boolean getIncludingHiddenContents() {
        return includingHiddenContents;
    }

    public void setIncludingHiddenContents(boolean includingHiddenContents) {
        this.includingHiddenContents = includingHiddenContents;
    }

    public boolean getIncludingOSContents() {
        return includingOSContents;
    }

    public void setIncludingOSContents(boolean includingOSContents) {
        this.includingOSContents = includingOSContents;
    }

    @Override
    public String toString() {
        return "ScanDomain{scanRoots=" + scanRoots
                + ", includeScanRootsSubfolders=" + includeScanRootsSubfolders
                + ", includedPaths=" + includedPaths
                + ", excludedSubpaths=" + excludedSubpaths
                + ", newContentsPaths=" + newContentsPaths
                + ", extensions=" + extensions
                + ", excludedPaths=" + excludedPaths
                + ", pathMatchingRules=" + pathMatchingRules
                + ", pathMatchingRulesForExtensionlessFiles=" + pathMatchingRulesForExtensionlessFiles
                + ", includingHiddenContents=" + includingHiddenContents
                + ", includingOSContents=" + includingOSContents + "}";
    }
}
