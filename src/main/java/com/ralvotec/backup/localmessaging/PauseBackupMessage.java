package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signals the running backup to pause.
 */
@XmlRootElement
public class PauseBackupMessage implements IMessage {

	/**
	 * Creates a new instance.
	 */
	public PauseBackupMessage() {
	}

	/**
	 * No fields. Receiving it is the pause request, handled by PauseBackupHandler.
	 */
	@Override
	public Class<PauseBackupHandler> getHandlerClass() {
		return PauseBackupHandler.class;
	}

}
