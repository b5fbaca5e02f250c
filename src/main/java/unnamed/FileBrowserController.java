package unnamed;

import com.ralvotec.model.ScanDomain;

import java.util.List;

/**
 * The side of the file browser's controller that the save task and the scan-domain edits use.
 */
public interface FileBrowserController {

    /**
     * @return the working domain being edited, or null while the browser is cleared
     */
    ScanDomainController getDomainState();

    /**
     * Starts browsing again with the given domain as the new baseline.
     *
     * @param scanDomain the domain to show
     */
    void setScanDomain(ScanDomain scanDomain);

    /**
     * Lists the children of a path that have already been loaded into the browser.
     *
     * @param localRootPath the parent's path as a string
     * @return the known children's paths as strings
     */
    List<String> knownChildren(String localRootPath);
}
