package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reports that the running scan was cancelled.
 */
@XmlRootElement
public class CancelScanCompletedMessage implements IMessage {

	/**
	 * Creates a new instance.
	 */
	public CancelScanCompletedMessage() {
	}

	/**
	 * Carries no data. It is dispatched to CancelScanCompletedWaiter.
	 */
	@Override
	public Class<CancelScanCompletedWaiter> getHandlerClass() {
		return CancelScanCompletedWaiter.class;
	}

}
