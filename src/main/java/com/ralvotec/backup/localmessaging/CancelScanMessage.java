package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signals the running scan to cancel.
 */
@XmlRootElement
public class CancelScanMessage implements IMessage {

	/**
	 * Creates a new instance.
	 */
	public CancelScanMessage() {
	}

	/**
	 * No fields. Receiving it is the signal, and it is dispatched to CancelScanHandler.
	 */
	@Override
	public Class<CancelScanHandler> getHandlerClass() {
		return CancelScanHandler.class;
	}

}
