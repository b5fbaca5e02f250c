package com.ralvotec.backup.localmessaging.events;

import com.ralvotec.model.BackupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.AppContext;
import unnamed.BackupEventSource;

/**
 * A class responsible for delivering BackupEvent to its destination.
 * It gets registered with a backupset scan service client (rich client)
 * for messaging channel, and dispatches any backupset events received from the service via messaging channel.
 *
 */
public class BackupEventDispatcher implements BackupEventSource {
	private static final Logger LOGGER = LogManager.getLogger(BackupEventDispatcher.class);

	private BackupEventSource.BackupEventHandler handler;
	/**
	 * Starts from a default event so dispatch always has a timestamp to compare against.
	 */
	private BackupEvent lastEvent = BackupEvent.defaultEvent();
	
	/**
	 * Creates new instance.
	 */
	public BackupEventDispatcher() {
	}

	@Override
	public void initialize() {
		
		// The handler is registered before subscribing, because the service replies to the
		// subscription with its last event.
		AppContext.INSTANCE.getMessageBus().registerHandler(new BackupEventMessageHandler());
		AppContext.INSTANCE.getMessageBus().sendMessage(new BackupEventHandlerMessage());
	}
	

	public synchronized void setHandler(BackupEventSource.BackupEventHandler handler) {
		this.handler = handler;
        // Replays the last known event to the new handler, marked as cached. Its timestamp equals
        // the stored one, so the >= check lets it through.
        lastEvent.setCached(true);
		dispatch(lastEvent);
	}

	@Override
	public synchronized void dispatch(BackupEvent event) {
		// Equal timestamps are accepted; only strictly older events are ignored.
		if( event.getEventTimestamp() >= lastEvent.getEventTimestamp()){
			lastEvent = event;
			if( handler != null){
				handler.onBackupEvent(event);
			}
		} else {
			LOGGER.trace("Ignoring as outdated :{}", event);
		}
	}
	
}
