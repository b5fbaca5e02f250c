/*
 * Requests the current manual selection under a fresh request id that the reply echoes; handled by
 * RequestManualSelectionHandler.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestManualSelectionMessage implements IMessage {

	/**
	 * Shared by every instance; each message built with the String constructor, whose argument is
	 * unused, takes the next value, so the first two get ids 0 and 1.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();

	private long requestId;

	public RequestManualSelectionMessage() {
	}

	public RequestManualSelectionMessage(String ignored) {
		requestId = requestCounter.getAndIncrement();
	}

	@XmlAttribute
	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public Class<RequestManualSelectionHandler> getHandlerClass() {
		return RequestManualSelectionHandler.class;
	}
}
