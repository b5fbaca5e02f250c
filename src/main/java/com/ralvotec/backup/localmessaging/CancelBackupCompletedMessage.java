package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reports that the running backup was cancelled.
 */
@XmlRootElement
public class CancelBackupCompletedMessage implements IMessage {

	/**
	 * Creates a new instance.
	 */
	public CancelBackupCompletedMessage() {
	}

	/**
	 * Carries no data. Its arrival is the report, and it is handled by
	 * CancelBackupCompletedWaiter.
	 */
	@Override
	public Class<CancelBackupCompletedWaiter> getHandlerClass() {
		return CancelBackupCompletedWaiter.class;
	}

}
