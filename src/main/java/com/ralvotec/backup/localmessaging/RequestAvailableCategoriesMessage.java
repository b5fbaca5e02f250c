package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the remote backup controller to return the list of all available categories. The controller should respond with an instance of
 * {@link AvailableCategoriesMessage}.
 */
@XmlRootElement
public class RequestAvailableCategoriesMessage implements IMessage {

	/**
	 * Static, so ids are counted per message class. The first id generated is 0.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();
	private long requestId;
	
	/**
	 * Creates an initial instance.
	 */
	public RequestAvailableCategoriesMessage() {
	}
	
	/**
	 * Generates a new request id so responses can be correlated.
	 * @param ignored
	 */
	public RequestAvailableCategoriesMessage(String ignored) {
		// The String argument only selects this constructor. The no-arg constructor leaves
		// requestId at 0 for JAXB to fill.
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
	 * Handled by RequestAvailableCategoriesHandler.
	 */
	@Override
	public Class<RequestAvailableCategoriesHandler> getHandlerClass() {
		return RequestAvailableCategoriesHandler.class;
	}
	
}
