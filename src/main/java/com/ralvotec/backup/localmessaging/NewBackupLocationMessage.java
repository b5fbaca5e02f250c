package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The message that carries a new backup location.
 */
@XmlRootElement
public class NewBackupLocationMessage implements IMessage {

	/**
	 * Has no request id, so no reply is correlated with this message. Bound as an element through
	 * its public accessors.
	 */
	private String backupLocation;
	
	/**
	 * Creates a new instance.
	 */
	public NewBackupLocationMessage() {
	}

	/**
	 * Creates a new instance.
	 * @param backupLocation {@link #setBackupLocation(String)}
	 */
	public NewBackupLocationMessage(String backupLocation) {
		this.backupLocation = backupLocation;
	}
	
	/**
	 * The new backup location.
	 * @return
	 */
	public String getBackupLocation() {
		return backupLocation;
	}
	
	/**
	 * The new backup location.
	 * @param backupLocation
	 */
	public void setBackupLocation(String backupLocation) {
		this.backupLocation = backupLocation;
	}

	
	/**
	 * Dispatched to NewBackupLocationHandler.
	 */
	@Override
	public Class<NewBackupLocationHandler> getHandlerClass() {
		return NewBackupLocationHandler.class;
	}
	
}
