package com.ralvotec.backup.localmessaging.events;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message that subscribes the sending conversation to service-initiated backupset events.
 *
 */
@XmlRootElement
public class BackupEventHandlerMessage implements IMessage{
    public BackupEventHandlerMessage() {
    }	
	/**
	 * Routes this message to BackupEventForwarder, which registers the sending conversation for
	 * later events.
	 */
	public Class<BackupEventForwarder> getHandlerClass() {
		return BackupEventForwarder.class;
	}


}
