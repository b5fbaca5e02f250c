package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signals the running backup to cancel.
 */
@XmlRootElement
public class CancelBackupMessage implements IMessage {

	/**
	 * Creates a new instance.
	 */
	public CancelBackupMessage() {
	}

	/**
	 * No fields. Receiving it is the cancel request, and it is routed to CancelBackupHandler.
	 */
	@Override
	public Class<CancelBackupHandler> getHandlerClass() {
		return CancelBackupHandler.class;
	}

}
