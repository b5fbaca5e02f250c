package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestBackupMessage}s.
 */
@XmlRootElement
public class RequestBackupResultMessage implements IMessage {

	/**
	 * Has no request id, so the waiting side takes the first result of this type.
	 */
	private boolean successful;

	/**
	 * Creates an empty instance.
	 */
	public RequestBackupResultMessage() {
	}

	/**
	 * Creates a new instance.
	 * @param successful {@link #setSuccessful(boolean)}
	 */
	public RequestBackupResultMessage(boolean successful) {
		this.successful = successful;
	}

	/**
	 * Whether the backup was started. It does not tell whether the backup finished.
	 * @return
	 */
	@XmlAttribute
	public boolean getSuccessful() {
		return successful;
	}

	/**
	 * Whether the backup was started. It does not tell whether the backup finished.
	 * @param successful
	 */
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	/**
	 * Dispatched to RequestBackupResultWaiter.
	 */
	@Override
	public Class<RequestBackupResultWaiter> getHandlerClass() {
		return RequestBackupResultWaiter.class;
	}

}
