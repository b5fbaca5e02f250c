/*
 * Reads and writes JSON arrays that describe a backup set: per-file category entries, per-category
 * file metadata, and an overview of the categories. Each save builds a Gson with a custom
 * serializer that emits only chosen keys, then streams the list one element at a time on a daemon
 * thread while the caller blocks on join. The returned File is non-null only when that worker
 * reached the end of the array. Each load opens a JsonReader, walks the top-level array one object
 * at a time through a custom deserializer, and collects the results. Writers and readers share key
 * names through one nested interface, so loadCategories reads what saveOverviewMetadata writes,
 * and loadCategoryFilesFor reads what saveCategoryMetadata and saveCategoryFiles write.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ralvotec.model.BackupSetFile;
import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.CategoryInfo;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BackupSetMetadataStore {

    private static final Logger LOGGER = LogManager.getLogger(BackupSetMetadataStore.class);

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private BackupSetMetadataStore() {
    }

    /**
     * JSON property names shared by the serializers and deserializers below; interface fields are
     * implicitly public static final, so renaming one changes both the write and the read side of
     * a format.
     */
    private interface MetadataKeys {
        // keys of Scan Metadata
        String recursiveKey = "recursive";
        String EXTENSIONS = "fileextenssions";
        String exclusionsKey = "exclussions";
        /**
         * Evaluated once when the interface is initialized: the "vista" form is chosen unless
         * SystemInfo.Current reports windowsXp or windowsServer.
         */
        String baseFolderKey = !SystemInfo.Current.windowsXp && !SystemInfo.Current.windowsServer ? "basefoldervista":"basefolder";
        String ignoreHideFilesKey = "ignoreHideFilesSetting";
        String ignoreProgramFilesFolderKey = "ignoreProgramFilesFolderSetting";
        /**
         * Same condition as baseFolderKey, so both keys always take the same form.
         */
        String inPathKey = !SystemInfo.Current.windowsXp && !SystemInfo.Current.windowsServer ? "inpathvista" :"inpath";

        //Keys of Category File
        String fileIdKey = "file_id";
        String filePathKey = "file_path";
        String fileSizeKey = "file_size";
        String fileLastModifiedKey = "file_last_modified";
        String fileSelectedKey = "file_selected";
        /**
         * category_id and category_name appear both in per-file entries and in overview entries,
         * so changing either value affects both formats.
         */
        String categoryIdKey = "category_id";
        String categoryNameKey = "category_name";
        String cssClassKey = "css_class";
        String categoryFilesKey = "category_files";
        String categorySizeKey = "category_size";
    }

    /**
     * Reads the six-key array written by saveCategoryFilesToTempFile. getAsJsonPrimitive returns
     * null for an absent key, so every element must carry all six keys or the chained getAs call
     * fails with a NullPointerException.
     */
    public static List<CategoryBackupSetFile> loadCategoryFiles(File file, Task task) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CategoryBackupSetFile.class, (JsonDeserializer<CategoryBackupSetFile>) (json, typeOfT, context) -> {
                    CategoryBackupSetFile result = new CategoryBackupSetFile();
                    JsonObject categoryBackupSetFileJSON = json.getAsJsonObject();
                    result.setFileId(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.fileIdKey).getAsLong());
                    result.setPath(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.filePathKey).getAsString());
                    result.setCategoryId(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.categoryIdKey).getAsLong());
                    result.setCategoryName(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.categoryNameKey).getAsString());
                    result.setSize(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.fileSizeKey).getAsLong());
                    result.setSelected(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.fileSelectedKey).getAsBoolean());
                    // Called after setSelected, so the object already holds the value read from
                    // the file when setInitialSelection runs.
                    result.setInitialSelection();
                    return result;
                }).create();
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            List<CategoryBackupSetFile> categoriesBackupSetFiles = new ArrayList<>();

            // The top-level value must be an array; anything else makes beginArray throw an
            // IOException, which the catch below rethrows.
            reader.beginArray();
            while (reader.hasNext()) {
                // Cancellation is checked before each element and yields null rather than a
                // partial list, so a caller must tell null (cancelled) apart from an empty list
                // (empty array).
                if (task.isCancelled()) {
                    return null;
                }
                // fromJson consumes exactly one array element from the shared reader, so the whole
                // file is never held as a tree at once.
                CategoryBackupSetFile categoryBackupSetFile = gson.fromJson(reader, CategoryBackupSetFile.class);
                categoriesBackupSetFiles.add(categoryBackupSetFile);
            }
            reader.endArray();
            return categoriesBackupSetFiles;
        } catch (IOException ex) {
            // IOException is turned into an unchecked exception here, whereas loadCategories and
            // loadCategoryFilesFor log and return null.
            throw new IllegalStateException("Could not load scan domain from " + file.getAbsolutePath(), ex);
        }
    }

    /**
     * Writes to a new uniquely named file in AppPaths.dataDirectory with the prefix
     * categoriesFiles and the suffix .json. The file exists as soon as createTempFile returns,
     * even if the later write does not finish.
     */
    public static File saveCategoryFilesToTempFile(List<CategoryBackupSetFile> files) throws
            IOException {
        File file = File.createTempFile("categoriesFiles", ".json", AppPaths.dataDirectory);

        // The serializer emits the same six keys that loadCategoryFiles requires; category_id and
        // category_name travel with each entry.
        Gson gson = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(
                CategoryBackupSetFile.class, (JsonSerializer<CategoryBackupSetFile>)
                        (src, typeOfSrc, context) -> {
                            JsonObject fileJson = new JsonObject();

                            fileJson.addProperty(MetadataKeys.fileIdKey, src.getFileId());
                            fileJson.addProperty(MetadataKeys.filePathKey, src.getPath());
                            fileJson.addProperty(MetadataKeys.categoryIdKey, src.getCategoryId());

                            fileJson.addProperty(MetadataKeys.categoryNameKey, src.getCategoryName());
                            fileJson.addProperty(MetadataKeys.fileSizeKey, src.getSize());
                            fileJson.addProperty(MetadataKeys.fileSelectedKey, src.getSelected());
                            return fileJson;
                        }
        ).create();
        // Set only after endArray succeeds. An IOException inside the worker is rethrown as
        // IllegalStateException, ends the thread through the uncaught handler, and leaves the flag
        // false, so the method returns null instead of throwing. The AtomicBoolean also gives the
        // lambda a mutable holder it can capture.
        AtomicBoolean done = new AtomicBoolean(false);
        Thread thread = new Thread(() -> {
            try (JsonWriter writer = new JsonWriter(new FileWriter(file))) {
                // Gson.toJson with a caller-supplied JsonWriter uses that writer's own formatting,
                // so this indent, not setPrettyPrinting, decides the output layout.
                writer.setIndent("  ");
                writer.beginArray();
                for (CategoryBackupSetFile categoryBackupSetFile : files) {
                    gson.toJson(categoryBackupSetFile, CategoryBackupSetFile.class, writer);
                }
                writer.endArray();
                done.set(true);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }


        }, "Save Categories Files");
        // As a daemon, the worker does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        thread.start();
        try {
            // The caller blocks until the write ends, so the method is synchronous. join also
            // makes the worker's write to done visible to the read below.
            thread.join();
        } catch (InterruptedException ex) {
            LOGGER.warn("Interrupted while waiting for save categories files.");
            // Returns null while the worker may still be writing, because join was abandoned and
            // not the thread.
            return null;
        }
        System.gc();
        // Example: if the worker failed after writing two of five entries, done is false and null
        // comes back, although the partly written file stays on disk.
        return done.get() ? file : null;

    }

    /**
     * Writes the overview first and then one file per category, in list order. Example: categories
     * with ids 3 and 7 give [overview, file for 3, file for 7]. A null from getCategoryFiles
     * aborts with null, and files already written stay. A null from an individual save is stored
     * as a list element, not treated as failure.
     */
    public static List<File> saveAllCategoryMetadata(List<CategoryInfo> categories) throws IOException {
        File overviewMetadata = BackupSetMetadataStore.saveOverviewMetadata(categories);
        // Arrays.asList accepts a null element, and copying it into an ArrayList lets the later
        // add calls work.
        List<File> metadataFiles = new ArrayList<>(Arrays.asList(overviewMetadata));
        List<BackupSetFile> categoryFiles;
        for (CategoryInfo categoryInfo : categories) {
            categoryFiles = BackupDatabaseManager.INSTANCE.getCategoryFiles(categoryInfo.getCategory().getId());
            if (categoryFiles == null) {
                return null;
            }
            metadataFiles.add(BackupSetMetadataStore.saveCategoryMetadata(categoryFiles, categoryInfo.getCategory().getId()));
        }
        return metadataFiles;
    }

    /**
     * The name is the id joined to BackupDatabaseConstants.categoryMetadataFile, so id 42 yields
     * "42" followed by that constant. FileWriter truncates, so each save replaces the previous
     * file for that id.
     */
    public static File saveCategoryMetadata(List<BackupSetFile> files, long categoryId) throws IOException {
        File file = new File(AppPaths.dataDirectory, categoryId + BackupDatabaseConstants.categoryMetadataFile);


        // Only path, size and last-modified are written, with size and date taken from
        // getVersion(). With no file_selected key, loadCategoryFilesFor reads every such entry as
        // selected.
        Gson gson = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(
                BackupSetFile.class, (JsonSerializer<BackupSetFile>)
                        (src, typeOfSrc, context) -> {
                            JsonObject fileJson = new JsonObject();

                            fileJson.addProperty(MetadataKeys.filePathKey, src.getPath());
                            fileJson.addProperty(MetadataKeys.fileSizeKey, src.getVersion().getFileSize());
                            fileJson.addProperty(MetadataKeys.fileLastModifiedKey, src.getVersion().getFileLastModified());
                            return fileJson;
                        }
        ).create();
        AtomicBoolean done = new AtomicBoolean(false);
        Thread thread = new Thread(() -> {
            try (JsonWriter writer = new JsonWriter(new FileWriter(file))) {
                writer.setIndent("  ");
                writer.beginArray();
                for (BackupSetFile backupSetFile : files) {
                    gson.toJson(backupSetFile, BackupSetFile.class, writer);
                }
                writer.endArray();
                done.set(true);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }


        }, "Save Categories Files");
        // Same daemon, handler and join sequence as the other saves, so an IOException again
        // surfaces as a null return rather than an exception.
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            LOGGER.warn("Interrupted while waiting for save categories files.");
            return null;
        }
        System.gc();
        return done.get() ? file : null;
    }


    /**
     * Writes to a file the caller supplies, truncating it. The entries carry no id or category
     * keys, because loadCategoryFilesFor takes the category from its Category argument.
     */
    public static File saveCategoryFiles(List<CategoryBackupSetFile> files, long categoryId, File file) throws
            IOException {

        // Unlike saveCategoryMetadata, file_selected is written, so a user's deselection survives
        // a reload through loadCategoryFilesFor.
        Gson gson = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(
                CategoryBackupSetFile.class, (JsonSerializer<CategoryBackupSetFile>)
                        (src, typeOfSrc, context) -> {
                            JsonObject fileJson = new JsonObject();

                            fileJson.addProperty(MetadataKeys.filePathKey, src.getPath());
                            fileJson.addProperty(MetadataKeys.fileSizeKey, src.getSize());
                            fileJson.addProperty(MetadataKeys.fileLastModifiedKey, src.getLastModified());
                            fileJson.addProperty(MetadataKeys.fileSelectedKey, src.getSelected());
                            return fileJson;
                        }
        ).create();
        AtomicBoolean done = new AtomicBoolean(false);
        Thread thread = new Thread(() -> {
            try (JsonWriter writer = new JsonWriter(new FileWriter(file))) {
                writer.setIndent("  ");
                writer.beginArray();
                for (CategoryBackupSetFile categoryBackupSetFile : files) {
                    gson.toJson(categoryBackupSetFile, CategoryBackupSetFile.class, writer);
                }
                writer.endArray();
                done.set(true);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }


        }, "Save Categories Files");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            LOGGER.warn("Interrupted while waiting for save categories files.");
            return null;
        }
        System.gc();
        // A null result means the write was interrupted or failed; the supplied file may then hold
        // partial JSON.
        return done.get() ? file : null;

    }

    /**
     * Writes the overview array to the fixed name BackupDatabaseConstants.backupSetMetadataFile,
     * replacing any earlier overview.
     */
    private static File saveOverviewMetadata(List<CategoryInfo> categories) throws IOException {
        File file = new File(AppPaths.dataDirectory, BackupDatabaseConstants.backupSetMetadataFile);
        Gson gson = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(
                CategoryInfo.class, (JsonSerializer<CategoryInfo>) (src, typeOfSrc, context) -> {
                    JsonObject categoryJson = new JsonObject();

                    categoryJson.addProperty(MetadataKeys.categoryIdKey, src.getCategory().getId());
                    categoryJson.addProperty(MetadataKeys.categoryNameKey, src.getCategory().getName());
                    categoryJson.addProperty(MetadataKeys.cssClassKey, src.getCategory().getCssClass());
                    // getNumberOfResults is stored under category_files and getTotalSize under
                    // category_size; loadCategories reads them back through setFiles and setSize.
                    categoryJson.addProperty(MetadataKeys.categoryFilesKey, src.getNumberOfResults());
                    categoryJson.addProperty(MetadataKeys.categorySizeKey, src.getTotalSize());
                    return categoryJson;
                }
        ).create();
        AtomicBoolean done = new AtomicBoolean(false);
        Thread thread = new Thread(() -> {
            try (JsonWriter writer = new JsonWriter(new FileWriter(file))) {
                writer.setIndent("  ");
                writer.beginArray();
                for (CategoryInfo categoryInfo : categories) {
                    gson.toJson(categoryInfo, CategoryInfo.class, writer);
                }
                writer.endArray();
                done.set(true);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }

        }, "Save Categories Files");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            // The log message differs from the other saves, so an interrupt here can be told apart
            // in the log.
            LOGGER.warn("Interrupted while saving backup set metadata.");
            return null;
        }
        System.gc();
        return done.get() ? file : null;
    }


    /**
     * Reads the overview written by saveOverviewMetadata. There is no cancellation check, and an
     * IOException is logged and turned into null instead of being thrown.
     */
    public static List<Category> loadCategories(File file) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Category.class, (JsonDeserializer<Category>) (json, typeOfT, context) -> {
                    Category category = new Category();
                    JsonObject metadataJSON = json.getAsJsonObject();
                    category.setId(metadataJSON.getAsJsonPrimitive(MetadataKeys.categoryIdKey).getAsLong());
                    // css_class is the only optional key here; category_id, category_name,
                    // category_size and category_files must all be present or the chained getAs
                    // call fails.
                    JsonPrimitive cssClass = metadataJSON.getAsJsonPrimitive(MetadataKeys.cssClassKey);
                    category.setCssClass(cssClass == null ? null : cssClass.getAsString()); // css_class may be missing
                    category.setName(metadataJSON.getAsJsonPrimitive(MetadataKeys.categoryNameKey).getAsString());
                    category.setSize(metadataJSON.getAsJsonPrimitive(MetadataKeys.categorySizeKey).getAsLong());
                    category.setFiles(metadataJSON.getAsJsonPrimitive(MetadataKeys.categoryFilesKey).getAsLong());
                    return category;
                }).create();
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            List<Category> categories = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                Category category = gson.fromJson(reader, Category.class);
                categories.add(category);
            }
            reader.endArray();
            return categories;
        } catch (IOException ex) {
            LOGGER.warn("Could not read metadata from: " + file.getAbsolutePath(), ex);
            return null;
        }

    }

    /**
     * Reads a per-category file written by saveCategoryMetadata or saveCategoryFiles. Each entry
     * gets its category id and name from the category argument, so a file read with a different
     * Category is attributed to that category.
     */
    public static List<CategoryBackupSetFile> loadCategoryFilesFor(File file, Category category) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CategoryBackupSetFile.class, (JsonDeserializer<CategoryBackupSetFile>) (json, typeOfT, context) -> {
                    CategoryBackupSetFile result = new CategoryBackupSetFile();
                    JsonObject categoryBackupSetFileJSON = json.getAsJsonObject();
                    result.setPath(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.filePathKey).getAsString());
                    result.setSize(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.fileSizeKey).getAsLong());
                    result.setLastModified(categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.fileLastModifiedKey).getAsLong());
                    result.setCategoryId(category.getId());
                    result.setCategoryName(category.getName());
                    JsonPrimitive selectedPrimitive = categoryBackupSetFileJSON.getAsJsonPrimitive(MetadataKeys.fileSelectedKey);
                    // Files from saveCategoryMetadata carry no file_selected key, so their entries
                    // load as selected; those from saveCategoryFiles keep their stored value.
                    result.setSelected(selectedPrimitive == null ? true : selectedPrimitive.getAsBoolean());// missing selection means selected
                    // Called after setSelected, so the defaulted or stored selection is already
                    // set when setInitialSelection runs.
                    result.setInitialSelection();
                    return result;
                }).create();
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            List<CategoryBackupSetFile> categoriesBackupSetFiles = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                CategoryBackupSetFile categoryBackupSetFile = gson.fromJson(reader, CategoryBackupSetFile.class);
                categoriesBackupSetFiles.add(categoryBackupSetFile);
            }
            reader.endArray();
            return categoriesBackupSetFiles;
        } catch (IOException ex) {
            // On an IOException, such as a missing file or a top-level value that is not an array,
            // the path is logged and null is returned, so callers must check for null before
            // iterating.
            LOGGER.warn("Could not read metadata from: " + file.getAbsolutePath(), ex);
            return null;
        }

    }


}
