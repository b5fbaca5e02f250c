package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the remote backup controller to start backing up files.
 */
@XmlRootElement
public class RequestBackupMessage implements IMessage {

	/**
	 * Creates an initial instance.
	 */
	public RequestBackupMessage() {
	}
	
	/**
	 * Carries no data. It only triggers RequestBackupHandler.
	 */
	@Override
	public Class<RequestBackupHandler> getHandlerClass() {
		return RequestBackupHandler.class;
	}
	
}
