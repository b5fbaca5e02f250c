/*
 * A data-free request: its arrival alone asks RequestScanBackupSetHandler, the class it names, to
 * act; the empty constructor serves JAXB.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestScanBackupSetMessage implements IMessage {

	public RequestScanBackupSetMessage() {
	}

	public Class<RequestScanBackupSetHandler> getHandlerClass() {
		return RequestScanBackupSetHandler.class;
	}
}
