package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;

import java.io.IOException;

import javafx.application.Application;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts one of the two programs: {@code service} starts the headless backup service, no argument
 * starts the console, which connects to a running service. Both use the data directory of
 * {@link AppPaths} and the port of the {@code service.port} setting.
 */
public class Main {

    private static final Logger LOGGER = LogManager.getLogger(Main.class);

    /**
     * The client name the console announces; the scheduler skips scheduled backups while a client
     * of this name is connected.
     */
    private static final String CONSOLE_CLIENT_NAME = "Console Client";

    public static void main(String[] args) throws IOException {
        AppPaths.ensureDataDirectory();
        int port = BackupSetController.INSTANCE.getServicePort().intValue();

        if (args.length > 0 && "service".equals(args[0])) {
            startService(port);
        } else {
            startConsole(port);
        }
    }

    private static void startService(int port) throws IOException {
        LOGGER.info("Starting the backup service");
        MessageBus messageBus = new MessageBus();
        // The bus comes first: the service's constructor registers its handlers on it.
        AppContext.INSTANCE.setMessageBus(messageBus);
        BackupServiceImpl backupService = new BackupServiceImpl();
        // Published before anything touches the scheduler, whose tasks read it when they are built.
        AppContext.INSTANCE.setBackupService(backupService);
        backupService.reloadCategories();
        // Also marks the first event, so a console that subscribes never receives a null event.
        backupService.reloadBackupSetDetails();
        BackupScheduler.INSTACE.restart();
        messageBus.listen(port);
    }

    private static void startConsole(int port) throws IOException {
        LOGGER.info("Starting the console");
        MessageBus messageBus = new MessageBus();
        messageBus.connect(port, CONSOLE_CLIENT_NAME);
        AppContext.INSTANCE.setMessageBus(messageBus);
        AppContext.INSTANCE.setBackupService(new BackupServiceClient());
        // ConsoleWindow.start loads the categories, the quota impact and the events once the
        // JavaFX toolkit is up.
        Application.launch(ConsoleWindow.class);
    }
}
