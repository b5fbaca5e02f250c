package unnamed;

import com.ralvotec.model.BackupSchedule;
import com.ralvotec.settings.model.Setting;
import com.ralvotec.settings.model.SettingName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.ReadOnlyLongWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h1>BackupSetController Holds the user settings</h1>
 *
 * <p>
 * The settings are read once, on first access, from settings.properties in the data directory,
 * over the defaults bundled with the program. {@link #save(Setting)} writes one setting back to
 * that file, keeping its other lines and comments, and tells the schedule listeners when a
 * schedule setting has changed. Both the service and the console read the same file.
 * </p>
 */
public final class BackupSetController {

    private static final Logger LOGGER = LogManager.getLogger(BackupSetController.class);

    private static final String SETTINGS_FILE_NAME = "settings.properties";

    /**
     * Saving one of these rebuilds the BackupSchedule and notifies the schedule listeners.
     */
    private static final Set<SettingName> SCHEDULE_SETTINGS = EnumSet.of(
            SettingName.SCHEDULE_CONTINUOUS, SettingName.CONTINUOUS_INTERVAL,
            SettingName.DAILY_TIME, SettingName.EXCLUSION_ENABLED,
            SettingName.EXCLUSION_START, SettingName.EXCLUSION_END);

    /**
     * The single instance, made when the class loads. The constructor reads the settings file,
     * so the data directory must be settled by then.
     */
    public static final BackupSetController INSTANCE = new BackupSetController();

    private final File settingsFile = new File(AppPaths.dataDirectory, SETTINGS_FILE_NAME);

    private final Properties properties = new Properties();

    private final List<BackupScheduleListener> scheduleListeners = new CopyOnWriteArrayList<>();

    // The quota limit in bytes, kept in step with the quota.limit setting.
    private final ReadOnlyLongWrapper quotaLimit = new ReadOnlyLongWrapper();

    private BackupSetController() {
        // Bundled defaults first, so a key missing from the user's file still has a value.
        try (InputStream defaults = BackupSetController.class.getResourceAsStream("/" + SETTINGS_FILE_NAME)) {
            properties.load(defaults);
        } catch (IOException ex) {
            LOGGER.warn("Could not read the bundled default settings", ex);
        }

        try (Reader reader = Files.newBufferedReader(settingsFile.toPath(), StandardCharsets.ISO_8859_1)) {
            properties.load(reader);
        } catch (IOException ex) {
            LOGGER.warn("Could not read {}, using the default settings", settingsFile, ex);
        }

        quotaLimit.set(get(SettingName.QUOTA_LIMIT).longValue());
        LOGGER.trace("Settings loaded from {}", settingsFile);
    }

    /**
     * @return the setting with its current value; the value is null when the key is set nowhere
     */
    public Setting get(SettingName name) {
        return new Setting(name, properties.getProperty(name.getKey()));
    }

    /**
     * Stores the setting and writes it to settings.properties: the line of its key is replaced,
     * or a line is added when the file has none. When a schedule setting changes value, the
     * schedule listeners hear of the new BackupSchedule.
     */
    public void save(Setting setting) {
        BackupSchedule changedSchedule = null;
        synchronized (this) {
            String key = setting.getName().getKey();
            String oldValue = properties.getProperty(key);
            properties.setProperty(key, setting.getValue());

            try {
                writeSetting(key, setting.getValue());
            } catch (IOException ex) {
                LOGGER.error("Could not write {} to {}", key, settingsFile, ex);
            }

            if (setting.getName() == SettingName.QUOTA_LIMIT) {
                quotaLimit.set(setting.longValue());
            }

            if (SCHEDULE_SETTINGS.contains(setting.getName())
                    && !setting.getValue().equals(oldValue)) {
                changedSchedule = getBackupSchedule();
            }
        }

        // Outside the lock: a listener may read the settings again.
        if (changedSchedule != null) {
            BackupScheduleChangedEvent event = new BackupScheduleChangedEvent(changedSchedule);
            scheduleListeners.forEach(listener -> listener.scheduleChanged(event));
        }
    }

    /**
     * Replaces the first uncommented line for the key, keeping the rest of the file as it is.
     */
    private void writeSetting(String key, String value) throws IOException {
        // Properties writes the escaped "key=value" line; its first line is a date comment.
        Properties single = new Properties();
        single.setProperty(key, value);
        StringWriter writer = new StringWriter();
        single.store(writer, null);
        String[] storedLines = writer.toString().split("\\R");
        String newLine = storedLines[storedLines.length - 1];

        List<String> lines = settingsFile.exists()
                ? new ArrayList<>(Files.readAllLines(settingsFile.toPath(), StandardCharsets.ISO_8859_1))
                : new ArrayList<>();
        boolean replaced = false;
        for (int i = 0; i < lines.size() && !replaced; i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("#") || line.startsWith("!")) {
                continue;
            }
            int separator = line.indexOf('=');
            if (separator >= 0 && line.substring(0, separator).trim().equals(key)) {
                lines.set(i, newLine);
                replaced = true;
            }
        }
        if (!replaced) {
            lines.add(newLine);
        }
        Files.write(settingsFile.toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    public void addScheduleListener(BackupScheduleListener listener) {
        scheduleListeners.add(listener);
    }

    /**
     * @return the schedule made of the current schedule settings
     */
    public BackupSchedule getBackupSchedule() {
        return new BackupSchedule(
                get(SettingName.SCHEDULE_CONTINUOUS).boolValue(),
                get(SettingName.DAILY_TIME).getValue(),
                get(SettingName.EXCLUSION_ENABLED).boolValue(),
                get(SettingName.EXCLUSION_START).getValue(),
                get(SettingName.EXCLUSION_END).getValue());
    }

    /**
     * @return the interval of the continuous schedule in milliseconds
     */
    public long getContinuousInterval() {
        return get(SettingName.CONTINUOUS_INTERVAL).longValue() * 60_000L;
    }

    /**
     * @return true when both the storage account and its secret are set
     */
    public boolean isRegistered() {
        return !getStorageAccount().getValue().trim().isEmpty()
                && !getStorageSecret().getValue().trim().isEmpty();
    }

    /**
     * @return the quota limit in bytes
     */
    public ReadOnlyLongProperty getQuotaLimitProperty() {
        return quotaLimit.getReadOnlyProperty();
    }

    public Setting getServicePort() {
        return get(SettingName.SERVICE_PORT);
    }

    public Setting getStorageHost() {
        return get(SettingName.STORAGE_HOST);
    }

    public Setting getStorageAccount() {
        return get(SettingName.STORAGE_ACCOUNT);
    }

    public Setting getStorageSecret() {
        return get(SettingName.STORAGE_SECRET);
    }

    public Setting getStorageContainer() {
        return get(SettingName.STORAGE_CONTAINER);
    }

    /**
     * @return the days a removed or deleted file is kept
     */
    public Setting getRetentionPeriod() {
        return get(SettingName.RETENTION_DAYS);
    }

    public Setting getMaxVersions() {
        return get(SettingName.MAX_VERSIONS);
    }

    public Setting getExcludeHidden() {
        return get(SettingName.EXCLUDE_HIDDEN);
    }

    public Setting getExcludeOs() {
        return get(SettingName.EXCLUDE_OS);
    }

    /**
     * Told when {@link #save(Setting)} changes a schedule setting.
     */
    @FunctionalInterface
    public interface BackupScheduleListener {
        void scheduleChanged(BackupScheduleChangedEvent event);
    }

    /**
     * Carries the schedule built from the settings after the change.
     */
    public static class BackupScheduleChangedEvent {

        private final BackupSchedule schedule;

        public BackupScheduleChangedEvent(BackupSchedule schedule) {
            this.schedule = schedule;
        }

        public BackupSchedule getSchedule() {
            return schedule;
        }
    }
}
