package unnamed;

import com.ralvotec.model.BackupEvent;

/**
 * A source of backup set status events with a single handler. On the service it is the
 * {@code BackupEventMarker}, which keeps the failed/warning marks and forwards to the console; on
 * the console it is the {@code BackupEventDispatcher}, which passes the events that arrive from the
 * service to the status window.
 */
public interface BackupEventSource {

    /**
     * Connects this source to the message bus.
     */
    void initialize();

    /**
     * Delivers an event to the handler.
     * @param event the event
     */
    void dispatch(BackupEvent event);

    /**
     * Sets the one handler that receives the events, replacing any earlier one.
     * @param handler the handler
     */
    void setHandler(BackupEventHandler handler);

    /**
     * Receives the events of a {@link BackupEventSource}.
     */
    interface BackupEventHandler {

        /**
         * Called for each delivered event.
         * @param event the event
         */
        void onBackupEvent(BackupEvent event);
    }
}
