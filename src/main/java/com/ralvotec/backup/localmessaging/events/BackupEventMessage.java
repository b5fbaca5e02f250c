package com.ralvotec.backup.localmessaging.events;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.BackupEvent;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message for delivering the backup event via messaging channel.
 *
 */
@XmlRootElement
public class BackupEventMessage implements IMessage {

	private BackupEvent backupEvent;

    public BackupEventMessage() {
    }
    
	/**
	 * @param backupEvent the backup event
	 */
	public BackupEventMessage(BackupEvent backupEvent) {
		super();
		this.backupEvent = backupEvent;
	}

	/**
	 * @return the backup event
	 */
	public BackupEvent getBackupEvent() {
		return backupEvent;
	}

	/**
	 * @param backupEvent the backup event to set
	 */
	public void setBackupEvent(BackupEvent backupEvent) {
		this.backupEvent = backupEvent;
	}

	/**
	 * Routes received events to BackupEventMessageHandler, which passes them to the local
	 * dispatcher.
	 */
	public Class<BackupEventMessageHandler> getHandlerClass() {
		return BackupEventMessageHandler.class;
	}

	
	
}
