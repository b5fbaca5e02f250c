/*
 * Decides whether a path belongs to one category by combining a ScanDomainController over the
 * category's scan domain with the category's own rules. isIncluded requires both the controller
 * and isIncludedByRules; isCandidate applies the hidden, OS, reserved, system and excluded-path
 * checks without the extension or path rules. Extension and path rules match when the path or any
 * ancestor ends with a rule.
 */
package unnamed;

import com.ralvotec.model.Category;

import java.nio.file.Path;

public class CategoryPathFilter {

    private final Category category;
    private final ScanDomainController pathFilter;

    public CategoryPathFilter(Category category) {
        this.category = category;
        // The controller is built once from the scan domain the category returns at construction.
        this.pathFilter = new ScanDomainController(category.getScanDomain());
    }

    public boolean isAllowed(Path candidate) {
        return pathFilter.isAllowed(candidate);
    }

    public boolean isIncluded(Path candidate) {
        return pathFilter.isIncluded(candidate) && isIncludedByRules(candidate);
    }

    public boolean isExcluded(Path candidate) {
        return pathFilter.isExcluded(candidate);
    }

    /**
     * Checks the hidden, OS, reserved, system and excluded path rules.
     *
     * @param candidate we're testing
     * @return true if this path passes those checks. Visible OS content
     * is allowed when the scan domain includes OS contents.
     */
    public boolean isCandidate(Path candidate) {
        return (pathFilter.getScanDomain().getIncludingHiddenContents() || !FeatureFlags.isHidden(candidate))
                && (pathFilter.getScanDomain().getIncludingOSContents() || !FeatureFlags.isOsContent(candidate))
                && !PathChecks.isReservedPath(candidate)
                && !FeatureFlags.isSystemPath(candidate)
                && isNotExcludedPath(candidate);
    }

    public boolean isIncludedByRules(Path candidate) {
        return (pathFilter.getScanDomain().getIncludingHiddenContents() || !FeatureFlags.isHidden(candidate))
                && matchesExtension(candidate)
                && matchesPathRules(candidate)
                && !category.getExcludedFiles().contains(candidate.toString())
                && !FeatureFlags.isExcludedFileName(candidate.getFileName().toString());
    }

    private boolean matchesExtension(Path candidate) {
        // Lowercased before lookup, so a mixed-case entry in the extension list never matches.
        String extension = FileExtensions.getExtension(candidate.getFileName().toString()).toLowerCase();
        // A null or empty extension list accepts every file. An extensionless file also passes if
        // any rule matches it or an ancestor; with rule "bin", /usr/local/bin/tool fails itself
        // but its parent /usr/local/bin matches.
        return category.getScanDomain().getExtensions() == null
                || category.getScanDomain().getExtensions().isEmpty()
                || category.getScanDomain().getExtensions().contains(extension)
                || (extension.isEmpty()
                && category.getScanDomain().getPathMatchingRulesForExtensionlessFiles() != null
                && category.getScanDomain().getPathMatchingRulesForExtensionlessFiles().stream()
                        .anyMatch(pathMatchingRule -> {
                            Path parentsFile = candidate;
                            while (parentsFile != null) {
                                if (parentsFile.endsWith(pathMatchingRule)) {
                                    return true;
                                }
                                parentsFile = parentsFile.getParent();
                            }
                            return false;
                        }));
    }

    private boolean matchesPathRules(Path candidate) {
        // A null rule list accepts every path, but an empty list makes anyMatch false, so no path
        // passes.
        return category.getScanDomain().getPathMatchingRules() == null
                || category.getScanDomain().getPathMatchingRules().stream()
                        .anyMatch(pathMatchingRule -> {
                            Path parentsFile = candidate;
                            while (parentsFile != null) {
                                if (parentsFile.endsWith(pathMatchingRule)) {
                                    return true;
                                }
                                parentsFile = parentsFile.getParent();
                            }
                            return false;
                        });
    }

    private boolean isNotExcludedPath(Path candidate) {
        // Only the candidate itself is compared; excluded "tmp" rejects /x/tmp but not /x/tmp/f.
        return category.getScanDomain().getExcludedPaths() == null
                || !category.getScanDomain().getExcludedPaths().stream().anyMatch(excludedPath -> {
                    return candidate.endsWith(excludedPath);
                });
    }

}
