package unnamed;

import com.ralvotec.model.BackupSet;
import com.ralvotec.model.BackupSetFile;
import com.ralvotec.model.BackupSetFileVersion;
import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.CategoryInfo;
import com.ralvotec.model.ScanDomain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that turn query rows into model objects, load category definitions into scan
 * domains, and match files against a backup set's categories.
 */
public final class CategoryHelper {
    /** Logger for this class. */
    private static final Logger LOGGER = LogManager
            .getLogger(CategoryHelper.class);

    private CategoryHelper() {
    }

    /**
     * Each converter expects the named columns. Long.parseLong throws NumberFormatException when a
     * numeric column is missing or not a number.
     */
    public static Category toCategory(HashMap<String, String> row) {
        return new Category(
                Long.parseLong(row.get("category_id")),
                row.get("category_name"),
                row.get("category_css_class"),
                row.get("category_definition_file"));
    }

    public static BackupSetFile toBackupSetFile(HashMap<String, String> row) {
        return new BackupSetFile(Long.parseLong(row.get("file_id")),
                row.get("file_path"),
                row.get("is_locally_deleted"),
                row.get("is_backed_up"),
                row.get("is_removed_from_backup_set"));
    }

    public static BackupSetFile toBackupSetFileWithBackupInfo(HashMap<String, String> row) {
        return new BackupSetFile(Long.parseLong(row.get("file_id")),
                row.get("file_path"),
                row.get("is_locally_deleted"),
                row.get("is_backed_up"),
                row.get("is_removed_from_backup_set"),
                row.get("last_backup_timestamp"),
                row.get("last_backup_hash"),
                row.get("last_backup_size"));
    }

    public static BackupSetFileVersion toBackupSetFileVersion(HashMap<String, String> row) {
        return new BackupSetFileVersion(
                Long.parseLong(row.get("file_size")),
                Long.parseLong(row.get("file_last_modified")));
    }
    
    public static CategoryInfo toCategoryInfo(HashMap<String, String> row) {
        return new CategoryInfo(
                findCategoryById(Long.parseLong(row.get("category_id"))),
                Long.parseLong(row.get("category_files")),
                Long.parseLong(row.get("category_size")));
    }
    
    public static CategoryInfo toCategoryInfoWithManualSelection(HashMap<String, String> row) {
    	long categoryId = Long.parseLong(row.get("category_id"));
    	// The manual selection id maps to the built-in instance instead of going through the
    	// available-category lookup. toCategoryInfo looks up every id and gets null for unknown
    	// ones.
    	Category category = (categoryId == BackupDatabaseConstants.CategoryDefinitions.manualSelectionCategory.getId()) ? 
    			BackupDatabaseConstants.CategoryDefinitions.manualSelectionCategory :
    				findCategoryById(categoryId);
    	
        return new CategoryInfo(
        		category,
                Long.parseLong(row.get("category_files")),
                Long.parseLong(row.get("category_size")));
    }
    
    
    public static CategoryBackupSetFile toCategoryBackupSetFile(HashMap<String, String> row) {
        return new CategoryBackupSetFile(
                Long.parseLong(row.get("file_id")),
                row.get("file_path"),
                Long.parseLong(row.get("category_id")),
                row.get("category_name"),
                Paths.get(row.get("file_path")).toFile().length(),
                "1".equals(row.get("in_backupset")));
    }

    /**
     * Finds an available category by its id.
     * 
     * @param categoryId
     *            the category id
     * @return the matching category, or null if there is none
     */
    public static Category findCategoryById(long categoryId) {
        Optional<Category> category = AppContext.INSTANCE.getBackupService()
                .getAvailableCategories().stream().filter(candidateCategory -> {
                    return candidateCategory.getId() == categoryId;
                }).findFirst();
        // Returns null when no available category has the id, and the first match when several do.
        return category.orElse(null);
    }

    /**
     * Finds the id of a category based on the definition file name.
     * 
     * @param definitionFile
     *            the category definition file name
     * @return the id of the matching category, or the manual selection
     *         category id if there is none
     */
    public static long findCategoryIdByDefinitionFile(String definitionFile) {
        Optional<Category> category = AppContext.INSTANCE.getBackupService()
                .getAvailableCategories().stream().filter(candidateCategory -> {
                    return candidateCategory.getDefinitionFile()
                            .equals(definitionFile);
                }).findFirst();
        // When no definition file matches, the manual selection id is returned instead of a
        // failure value.
        return category.orElse(BackupDatabaseConstants.CategoryDefinitions.manualSelectionCategory).getId();
    }

    /**
     * Reloads a category in memory.
     * 
     * @param category the category to load
     */
    public static void reloadCategory(Category category) {
        loadCategoryDefinition(category, true);
    }

    /**
     * Loads a category.
     * 
     * @param category the category to load
     */
    public static void loadCategoryDefinition(Category category, boolean withExcludedFiles) {
        // Categories without a definition file are left unchanged, including their excluded files.
        if (category.getDefinitionFile() != null) {
            LOGGER.trace("Reloading: " + category.getDefinitionFile());
            File categoryDefinitionFile = new File(
                    AppPaths.categoriesFolder,
                    category.getDefinitionFile());
            Properties properties = new Properties();
            // Load category definition.
            try (FileInputStream categoryInputStream = new FileInputStream(
                    categoryDefinitionFile)) {
                properties.load(categoryInputStream);
                // The scan domain is replaced with a fresh one before the properties are applied,
                // so no setting from an earlier load carries over.
                category.setScanDomain(new ScanDomain());
                // The current name is kept when the file has no name key.
                category.setName(properties.getProperty(
                        ConfigKeys.NAME_KEY, category.getName()));
                
                // Definition files named with the "custom_" prefix get a decorated name. For
                // example, "Docs" becomes " * Docs (Custom)".
                if(category.getDefinitionFile() != null && category.getDefinitionFile().startsWith("custom_")) {
                	category.setName(BackupDatabaseConstants.CategoryDefinitions.bulletSeparator + category.getName()
                	        + BackupDatabaseConstants.CategoryDefinitions.customSuffix);
                }
                applyCategoryProperties(category.getScanDomain(), properties);
            } catch (IOException ex) {
                // A missing or unreadable definition file ends the load with an unchecked
                // exception.
                throw new IllegalStateException(
                        "Could not load category definition from file: "
                                + categoryDefinitionFile.getAbsolutePath(), ex);
            }
            
            // The excluded list is cleared before the query. If the query then fails, the list
            // stays empty and the exception propagates.
            if (withExcludedFiles) {
                // Clean excluded files list.
                category.getExcludedFiles().clear();
                
                // Load excluded files from the backup database.
                try {
                    category.getExcludedFiles().addAll(BackupDatabaseManager.INSTANCE.getExcludedFilePaths(category));
                } catch (SQLException ex) {
                    throw new IllegalStateException("Could not load category excluded files: " + category.getName(), ex);
                }
            }
        }
    }

    /**
     * Applies the properties in a loaded category definition file to the
     * specified category structure.
     * 
     * @param categoryScanDomain         the scan domain  in the category definition
     * @param properties the properties in the category definition
     */
    private static void applyCategoryProperties(ScanDomain categoryScanDomain,
            Properties properties) {
        // Apply each property.
        applyScanRootsProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.BASE_FOLDER_KEY));
        applyExtensionsProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.EXTENSIONS));
        applyExclusionsProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.EXCLUSIONS_KEY));
        applyPathMatchingRulesProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.IN_PATH_KEY));
        applyIncludeSubfoldersProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.RECURSIVE_KEY));
        applyIncludeHiddenProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.IGNORE_HIDDEN_KEY));
        applyIncludeOsProperty(categoryScanDomain,
                properties.getProperty(ConfigKeys.IGNORE_PROGRAM_FILES_KEY));
    }

    /**
     * Changes a category file paths property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyScanRootsProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
    	// Without a base-folder property, every readable local root becomes a scan root. Otherwise
    	// the single expanded path is the only root.
    	categoryScanDomain.setScanRoots(new HashSet<>(propertyValue == null ? listLocalDrives().stream().map(t -> t.toString()).collect(Collectors.toSet())
                : Arrays.asList(expandScanRootPath(propertyValue))));
    }

    /**
     * Changes a category extensions property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyExtensionsProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
        if (propertyValue != null) {
            List<String> extensions = new ArrayList<>(Arrays.asList(propertyValue.split(",")));
            // A ".*" anywhere in the list drops every listed extension, so an empty list is
            // stored. No extensions are set when the property is absent.
            if (extensions.contains(".*")) {
            	extensions.clear();
            }
            categoryScanDomain.setExtensions(extensions.stream()
                    .map(t -> {
						return PathHelper.normalizeExtension(t);
					})
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Changes a category file exclusions property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyExclusionsProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
        if (propertyValue != null) {
            List<String> exclusions = new ArrayList<>(Arrays
                    .asList(propertyValue.split(",")));
            List<Path> excludedPaths = new ArrayList<>();
            // A value can expand to more than one path. Each path that Paths.get rejects is logged
            // at trace level and dropped, while the others are kept.
            exclusions.forEach(excludedValue -> {
                expandExclusionPaths(excludedValue).forEach(translatedValue -> {
                    try {
                        excludedPaths.add(
                                Paths.get(translatedValue));
                    } catch (InvalidPathException ex) {
                        LOGGER.trace(
                                "Invalid exclusion path: {} translated as {} "
                                        + "because {}",
                                excludedValue, translatedValue,
                                ex.getMessage());
                    }
                });
            });
            categoryScanDomain.setExcludedPaths(excludedPaths);
        }
    }

    /**
     * A path rule ending in this suffix goes to the extensionless-file list with the suffix
     * removed. For example, "docs/readme.^*" is stored as the rule for "docs/readme".
     */
    private static final String EXTENSIONLESS_SUFFIX = ".^*";
    
    /**
     * Changes a category path matching rules property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyPathMatchingRulesProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
        
        if (propertyValue != null) {
            ArrayList<String> originalPathMatchingRules = new ArrayList<>(Arrays
                    .asList(propertyValue.split(",")));

            List<Path> pathMatchingRules = new ArrayList<>();
            List<Path> pathMatchingRulesForExtensionlessFiles = new ArrayList<>();
            originalPathMatchingRules.forEach(originalRule -> {
                if (originalRule.endsWith(EXTENSIONLESS_SUFFIX)) {
                	pathMatchingRulesForExtensionlessFiles.add(PathHelper.toRulePath(originalRule.substring(0,
                            originalRule.length() - EXTENSIONLESS_SUFFIX.length())));
                } else {
                	pathMatchingRules.add(PathHelper.toRulePath(originalRule));
                }
            });
            
            // Empty rule lists are stored as null, not as empty lists. A missing property leaves
            // both lists as the fresh ScanDomain has them.
            categoryScanDomain.setPathMatchingRules(pathMatchingRules.isEmpty() ? null : pathMatchingRules);
            categoryScanDomain.setPathMatchingRulesForExtensionlessFiles(pathMatchingRulesForExtensionlessFiles.isEmpty() ? null : pathMatchingRulesForExtensionlessFiles);
        }
    }

    /**
     * Changes a category file scanning property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyIncludeSubfoldersProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
        // Subfolders are included only for the exact value "1". A missing or other value means
        // false.
        categoryScanDomain
                .setIncludeScanRootsSubfolders("1".equals(propertyValue));
    }

    /**
     * Changes a category file hidden files scanning property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyIncludeHiddenProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
    	// "1" forces hidden contents in and "0" forces them out. Any other value, or no value,
    	// uses the inverse of the user's ignore-hidden setting.
    	categoryScanDomain.setIncludingHiddenContents(
                "1".equals(propertyValue)
                ? true
                : "0".equals(propertyValue)
                ? false
                : !BackupSetController.INSTANCE.getExcludeHidden().boolValue());
    }

    /**
     * Changes a category file OS files scanning property.
     * 
     * @param categoryScanDomain        
     *            Category definition
     * @param propertyValue
     *            the property value
     */
    private static void applyIncludeOsProperty(
            ScanDomain categoryScanDomain,
            String propertyValue) {
        // Only "1" forces OS contents in. "0" and a missing value both fall back to the inverse of
        // the user's ignore-program-files setting, unlike the hidden-files property.
        categoryScanDomain.setIncludingOSContents(
                "1".equals(propertyValue)
                ? true
                : !BackupSetController.INSTANCE.getExcludeOs().boolValue());
    }
    
    /**
     * Expands the scan root path.
     * @param settingRootPath
     *            Scan root path, possibly with the "{winletter}" variable
     * @return the expanded scan root path
     */
    
    private static String expandScanRootPath(String settingRootPath) {
    	if(SystemInfo.Current.nonWindows) {
    		return settingRootPath;
    	}

    	// "{winletter}" becomes the first character of the windir variable. For example,
    	// "C:\Windows" gives "C".
    	return settingRootPath.replace("{winletter}",
                System.getenv("windir").substring(0, 1));
    }

    /**
     * Expands the exclusion path.
     * 
     * @param settingExclusionPath
     *            Exclusion path, possibly with variables ("{win}",
     *            "{winletter}", "{temp}" or "{pf}")
     * @return the expanded paths
     */
    private static List<String> expandExclusionPaths(String settingExclusionPath) {
    	// On non-Windows systems no variables are expanded and the value is used as written.
    	if(SystemInfo.Current.nonWindows) {
    		return Arrays.asList(settingExclusionPath);
    	}
    	
    	String exclusionPath = settingExclusionPath;
    	
        exclusionPath = exclusionPath.replace("{win}",
                System.getenv("windir"));
        exclusionPath = exclusionPath.replace("{winletter}",
                System.getenv("windir").substring(0, 1));
        exclusionPath = exclusionPath.replace("{temp}",
                System.getenv("TEMP"));
        
        // Without "{pf}" a single path is returned. With it, two paths are returned, one for each
        // program files location, so the exclusion covers both.
        if(!exclusionPath.contains("{pf}")) {
        	return Arrays.asList(exclusionPath);
        }
        
        return Arrays.asList(
        		exclusionPath.replace("{pf}",
        				SystemInfo.Current.programFiles.toString()),
        		exclusionPath.replace("{pf}",
    					SystemInfo.Current.alternateProgramFiles.toString()));
    }

    
    
    public static List<Path> listLocalDrives() {
    	List<Path> localDrives = new ArrayList<Path>();
    	
    	FileSystem fs = FileSystems.getDefault();
    	
    	// Roots whose file store cannot be read are skipped without logging, so they are neither
    	// scan roots nor reported.
    	for(Path rootPath : fs.getRootDirectories()) {
    		try {
		    	FileStore store = Files.getFileStore(rootPath);
		    	LOGGER.trace("Local Disk: {}, Type: {}", rootPath, store.type());
				localDrives.add(rootPath);
    		}
    		catch (IOException e) {
    			//NOP
    		}
    	}
    	
    	return localDrives;
    }
    
    /** Whether the candidate matches any category of the backup set or not.
     * 
     * @param backupSet Backup set whose categories are checked
     * @param candidate File to be matched
     * 
     * @return whether any category matches with the specified 
     * file or not
     */
    public static boolean matchesBackupSet(BackupSet backupSet, BackupSetFile candidate) {
    	return !findMatchingCategories(backupSet, candidate).isEmpty();
    }

    /** Obtains the categories matched by the candidate file.
     * 
     * @param backupSet Backup set whose categories are checked
     * @param candidate File to be matched
     * 
     * @return the categories that match with the specified file
     */
    public static List<Category> findMatchingCategories(BackupSet backupSet, BackupSetFile candidate) {
    	// Walks the candidate's ancestor directories from the root down and keeps only categories
    	// that allow or exclude each level and treat it as a candidate. For /a/b/c.txt (name count
    	// 3) the loop tests / and /a, then the full path is tested after the loop. Each level
    	// narrows the list left by the previous one.
    	List<Category> candidateCategories = new ArrayList<Category>(backupSet.getCategories());
    	Path candidatePath = Paths.get(candidate.getPath());
    	Path currentSubpath = candidatePath.getRoot();
    	
    	for(int nextNameIndex = 0; nextNameIndex < candidatePath.getNameCount() - 1; nextNameIndex++) {
    		Path currentDir = currentSubpath;
    		candidateCategories = candidateCategories.stream().filter(candidateCategory -> {
    			CategoryPathFilter pathFilter = new CategoryPathFilter(candidateCategory);

    			return (pathFilter.isAllowed(currentDir) || pathFilter.isExcluded(currentDir)) && 
    					pathFilter.isCandidate(currentDir);
    		}).collect(Collectors.toList());
    		
    		// Stops as soon as no category survives, so deeper levels and the final test are
    		// skipped and an empty list is returned.
    		if(candidateCategories.isEmpty()) {
    			return candidateCategories;
    		}
    		
    		currentSubpath = currentDir.resolve(candidatePath.getName(nextNameIndex));
		}
    	
    	// After the directory walk, a category must both include the full file path and accept it
    	// by its path rules.
    	candidateCategories = candidateCategories.stream().filter(candidateCategory -> {
			CategoryPathFilter pathFilter = new CategoryPathFilter(candidateCategory);

			return pathFilter.isIncluded(candidatePath) &&
					pathFilter.isIncludedByRules(candidatePath);
		}).collect(Collectors.toList());
    	
    	return candidateCategories;
    }
    
    /** Creates a new dynamic category made of a non categorized set of files.
     * 
     * @param scanDomain Files non included in any predefined category
     */
    public static Category createManualSelectionCategory(ScanDomain scanDomain) {
    	// Uses the built-in manual selection id with the given scan domain and two empty sets.
    	return new Category(
    			BackupDatabaseConstants.CategoryDefinitions.manualSelectionCategory.getId(), 
    			scanDomain, 
    			new HashSet<>(),
    			new HashSet<>());
    }

    /** Creates the current backup set item using the selected categories plus the manual selection
     * of included files, which will be stored in a mock category.
     */
    public static BackupSet buildCurrentBackupSet() {
        BackupSet currentBackupSet = new BackupSet();
        currentBackupSet.getCategories().addAll(AppContext.INSTANCE.getBackupService().getIncludedCategories());
        // The categories added here are the configuration's own objects, so reloading them changes
        // the configuration's categories too.
        currentBackupSet.getCategories().forEach(category -> reloadCategory(category));
        
        //In order to handle non categorized files, append a mock dynamic
        //category that will contain any file willing to be part of the backupset
        //but not in any of the predefined categories.
        currentBackupSet.getCategories().add(createManualSelectionCategory(AppContext.INSTANCE.getBackupService().getManualSelection()));
        return currentBackupSet;
    }
    
    
    public static ScanDomain getManualSelectionScanDomain(BackupSet backupSet) {
    	List<Category> manualSelectionCategory = backupSet.getCategories()
    			.stream()
    			.filter(category -> category.getId() == BackupDatabaseConstants.CategoryDefinitions.manualSelectionCategory.getId())
    			.collect(Collectors.toList());
    	
    	// No manual selection category gives null. More than one is treated as an inconsistent
    	// backup set and throws.
    	if(manualSelectionCategory.isEmpty()) {
    		return null;
    	}
    	
    	if(manualSelectionCategory.size() > 1) {
    		throw new IllegalStateException("More than one manual selection in this backup set: " + manualSelectionCategory.size());
    	}
    	
    	return manualSelectionCategory.get(0).getScanDomain();
    }
    
    /** 
     * Applies the information contained at the current backup set snapshot
     * to the built backup set
     * 
     * @param includedCategories Target backup set category list
     * @param details List of information about the current backup set files
     */
	public static void applyCategorySizes(List<Category> includedCategories, List<CategoryInfo> details) {
		// Without details, every category is reset to zero size and zero files.
		if(details == null) {
			includedCategories.forEach(includedCategory -> {
				includedCategory.setSize(0L);
				includedCategory.setFiles(0L);
			});
			return;
		}
		
    	includedCategories.forEach(includedCategory -> {
    		// Categories are matched by equals. A category with no entry gets the values of an
    		// empty CategoryInfo.
    		CategoryInfo result = details.stream()
    		.filter(categoryInfo -> {
    			return categoryInfo.getCategory().equals(includedCategory);
    		})
    		.findFirst()
    		.orElse(new CategoryInfo());
    		
    		includedCategory.setSize(result.getTotalSize());
    		includedCategory.setFiles(result.getNumberOfResults());
    	});
		
	}
	
	public static String getParentPath(BackupSetFile file) {
		// The path must have a parent. A bare name or a root has none, and getParent returns null.
		return Paths.get(file.getPath()).getParent().toString();
	}

	public static String getFileName(BackupSetFile file, BackupSetFileVersion version) {
		return Paths.get(file.getPath()).getFileName().toString();
	}

	public static BackupSetFile toNormalizedBackupSetFile(HashMap<String, String> row) {
		BackupSetFileVersion version = new BackupSetFileVersion(
                Long.parseLong(row.get("file_size")),
                Long.parseLong(row.get("file_last_modified")));
		
		return new BackupSetFile(
						row.get("file_path").replace("\\", "/"),
						version);
	}

	public static List<BackupFolder> splitPathComponents(BackupSetFile backupSetFile) {
		Path path = Paths.get(backupSetFile.getPath());
		
		List<BackupFolder> pathComponents = new ArrayList<>();
		// Collects every ancestor, nearest first. For /a/b/c.txt this gives "/a/b", "/a" and "/".
		for(;path.getParent() != null; path = path.getParent()) {
			pathComponents.add(new BackupFolder(path.getParent().toString()));
		}
		return pathComponents;
	}
	
	
	
    /**
     * Key text is matched exactly against definition files, so the spellings must stay as they
     * are. The platform-dependent keys are fixed once when the interface is initialised: XP and
     * non-Windows systems read "basefolder" and "inpath", and other Windows versions read the
     * vista keys.
     */
    private interface ConfigKeys {
    	 /** {@code "name"}. */
    	String NAME_KEY = "name";
    	 /** {@code "recursive"}. */
    	String RECURSIVE_KEY = "recursive";
    	 /** {@code "fileextenssions"}. */
    	String EXTENSIONS = "fileextenssions";
    	/** {@code "exclussions"}. */
    	String EXCLUSIONS_KEY = "exclussions";
    	 /** {@code "basefolder"} or {@code "basefoldervista"}, depending on the platform. */
    	String BASE_FOLDER_KEY = (SystemInfo.Current.windowsXp || SystemInfo.Current.nonWindows) ? "basefolder" : "basefoldervista";
    	 /** {@code "ignoreHideFilesSetting"}. */
    	String IGNORE_HIDDEN_KEY = "ignoreHideFilesSetting";
    	 /** {@code "ignoreProgramFilesFolderSetting"}. */
    	String IGNORE_PROGRAM_FILES_KEY = "ignoreProgramFilesFolderSetting";
    	/** {@code "inpath"} or {@code "inpathvista"}, depending on the platform. */
    	String IN_PATH_KEY = (SystemInfo.Current.windowsXp || SystemInfo.Current.nonWindows) ? "inpath" : "inpathvista";
    }
}
