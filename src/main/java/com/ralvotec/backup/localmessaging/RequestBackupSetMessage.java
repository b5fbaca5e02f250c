package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the remote backup controller to return the currently selected backup set. The controller should respond with an instance of
 * {@link BackupSetMessage}.
 */
@XmlRootElement
public class RequestBackupSetMessage implements IMessage {

	/**
	 * Counts per class, so the ids here are independent of those of other request types.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();
	private long requestId;
	
	/**
	 * Creates an initial instance.
	 */
	public RequestBackupSetMessage() {
	}
	
	/**
	 * Generates a new request id so responses can be correlated.
	 * @param ignored
	 */
	public RequestBackupSetMessage(String ignored) {
		// The unused String only distinguishes this constructor from the no-arg one, which JAXB
		// uses when reading.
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
	 * Handled by RequestBackupSetHandler.
	 */
	@Override
	public Class<RequestBackupSetHandler> getHandlerClass() {
		return RequestBackupSetHandler.class;
	}
	
}
