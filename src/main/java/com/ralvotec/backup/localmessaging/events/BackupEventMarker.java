package com.ralvotec.backup.localmessaging.events;

import com.ralvotec.model.BackupEvent;

import unnamed.AppContext;
import unnamed.BackupEventSource;

/**
 * Enables failed/warning backupset status markers.
 *
 */
public class BackupEventMarker implements BackupEventSource {
	

	private BackupEventSource.BackupEventHandler handler;
	/**
	 * Failed and warning flags persist across events until an event marks a backup start.
	 */
	private boolean markedFailed = false;
	private boolean markedWarning = false;
	
	/**
	 * Creates new instance.
	 */
	public BackupEventMarker() {
	}

	@Override
	public void initialize() {
		
		final BackupEventForwarder messageHandler = new BackupEventForwarder();
		this.handler = messageHandler;
		// Events from the backup service are routed through the forwarder to the subscribed
		// client. The forwarder is registered on the message bus, so that a client's
		// BackupEventHandlerMessage reaches this same instance.
		AppContext.INSTANCE.getMessageBus().registerHandler(messageHandler);
	}
	

	public void setHandler(BackupEventSource.BackupEventHandler handler) {
		this.handler = handler;
	}


	@Override
	public synchronized void dispatch(BackupEvent event) {
		
		// Reset runs before the set checks, so a start event that also marks failure ends up
		// marked failed.
		if( event.getMarkingBackupStart()){
			markedFailed = false;
			markedWarning = false;
		}
		if( event.getMarkingFailedBackup()){
			markedFailed = true;
		}
		if( event.getMarkingWarningBackup()){
			markedWarning = true;
		}
		// Overwrites the incoming event's flags, so every outgoing event carries the persisted
		// state.
		event.setMarkingFailedBackup(markedFailed);
		event.setMarkingWarningBackup(markedWarning);
		
		// Requires a handler from initialize or setHandler before the first dispatch.
		handler.onBackupEvent(event);
	}
	
}
