package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestValidatePathMessage}s.
 */
@XmlRootElement
public class PathStatusMessage implements IMessage {

	private long requestId;
	/**
	 * Also false when validation threw, because RequestValidatePathHandler sends false from its
	 * exception handler.
	 */
	private boolean valid; 
	
	/**
	 * Creates an empty instance.
	 */
	public PathStatusMessage() {
		
	}
	
	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}
	 * @param valid {@link #setValid(boolean)}
	 */
	public PathStatusMessage(long requestId, boolean valid) {
		// requestId must echo the RequestValidatePathMessage id for the response waiter to match
		// it.
		this.valid = valid;
		this.requestId = requestId;
	}
	
	/**
	 * Whether the given path can be included in the scan domain.
	 * @return
	 */
	@XmlAttribute
	public boolean getValid() {
		return valid;
	}

	/**
	 * Whether the given path can be included in the scan domain.
	 * @param valid
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	/**
	 * The caller-generated request identifier.
	 * @param requestId
	 */
	@XmlAttribute
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}
	
	/**
	 * The caller-generated request identifier.
	 * @return
	 */
	public long getRequestId() {
		return requestId;
	}
	/**
	 * Dispatched to PathStatusResponseWaiter.
	 */
	@Override
	public Class<PathStatusResponseWaiter> getHandlerClass() {
		return PathStatusResponseWaiter.class;
	}
	
}
