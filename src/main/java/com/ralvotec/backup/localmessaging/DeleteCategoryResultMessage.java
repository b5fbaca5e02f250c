package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestDeleteCategoryMessage}s.
 */
@XmlRootElement
public class DeleteCategoryResultMessage implements IMessage {

	/**
	 * Has no request id, so the waiting side takes the first result of this type.
	 */
	private boolean successful;

	/**
	 * Creates an empty instance.
	 */
	public DeleteCategoryResultMessage() {
	}

	/**
	 * Creates a new instance.
	 * @param successful {@link #setSuccessful(boolean)}
	 */
	public DeleteCategoryResultMessage(boolean successful) {
		this.successful = successful;
	}

	/**
	 * Whether the category was deleted. Also false when deleting threw.
	 * @return
	 */
	@XmlAttribute
	public boolean getSuccessful() {
		return successful;
	}

	/**
	 * Whether the category was deleted. Also false when deleting threw.
	 * @param successful
	 */
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	/**
	 * Dispatched to DeleteCategoryResultWaiter.
	 */
	@Override
	public Class<DeleteCategoryResultWaiter> getHandlerClass() {
		return DeleteCategoryResultWaiter.class;
	}

}
