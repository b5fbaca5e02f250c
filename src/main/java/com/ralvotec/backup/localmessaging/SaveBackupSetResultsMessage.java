package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to the requests that save the backup set: the categories,
 * the manual selection and the category files changes.
 */
@XmlRootElement
public class SaveBackupSetResultsMessage implements IMessage {

	/**
	 * Has no request id, so the waiting side takes the first result of this type.
	 */
	private boolean successful;

	/**
	 * Creates an empty instance.
	 */
	public SaveBackupSetResultsMessage() {
	}

	/**
	 * Creates a new instance.
	 * @param successful {@link #setSuccessful(boolean)}
	 */
	public SaveBackupSetResultsMessage(boolean successful) {
		this.successful = successful;
	}

	/**
	 * Whether the changes were saved. Also false when saving threw.
	 * @return
	 */
	@XmlAttribute
	public boolean getSuccessful() {
		return successful;
	}

	/**
	 * Whether the changes were saved. Also false when saving threw.
	 * @param successful
	 */
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	/**
	 * Dispatched to SaveBackupSetResultsListener.
	 */
	@Override
	public Class<SaveBackupSetResultsListener> getHandlerClass() {
		return SaveBackupSetResultsListener.class;
	}

}
