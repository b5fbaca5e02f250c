package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reports that the running backup was paused.
 */
@XmlRootElement
public class PauseBackupCompletedMessage implements IMessage {

	/**
	 * Creates a new instance.
	 */
	public PauseBackupCompletedMessage() {
	}

	/**
	 * No fields. Its arrival is the report, routed to PauseBackupCompletedWaiter.
	 */
	@Override
	public Class<PauseBackupCompletedWaiter> getHandlerClass() {
		return PauseBackupCompletedWaiter.class;
	}

}
