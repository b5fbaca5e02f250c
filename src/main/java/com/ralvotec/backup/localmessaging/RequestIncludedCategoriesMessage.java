package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the remote backup controller to return the list of included categories; the controller should respond with an instance of
 * {@link IncludedCategoriesMessage}.
 */
@XmlRootElement
public class RequestIncludedCategoriesMessage implements IMessage {

	/**
	 * Static, so the counter is shared across instances of this class only.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();
	private long requestId;
	
	/**
	 * Creates an initial instance.
	 */
	public RequestIncludedCategoriesMessage() {
	}
	
	/**
	 * Generates a new request id so responses can be correlated.
	 * @param ignored
	 */
	public RequestIncludedCategoriesMessage(String ignored) {
		// The argument is unused. It only marks this as the constructor that draws a new id.
		this.requestId = requestCounter.getAndIncrement();
	}
	
	/**
	 * The caller-generated request identifier.
	 * @return
	 */
	@XmlAttribute
	public long getRequestId() {
		return requestId;
	}

	/**
	 * The caller-generated request identifier.
	 * @param requestId
	 */
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	/**
	 * Dispatched to RequestIncludedCategoriesHandler.
	 */
	@Override
	public Class<RequestIncludedCategoriesHandler> getHandlerClass() {
		return RequestIncludedCategoriesHandler.class;
	}
	
}
