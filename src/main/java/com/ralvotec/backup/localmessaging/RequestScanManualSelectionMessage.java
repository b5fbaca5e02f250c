/*
 * Carries a ScanDomain manual selection to RequestScanManualSelectionHandler, the handler class it
 * names, with no request id; JAXB fills it through the empty constructor and setter.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.ScanDomain;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestScanManualSelectionMessage implements IMessage {

	private ScanDomain manualSelection;

	public RequestScanManualSelectionMessage() {
	}

	public RequestScanManualSelectionMessage(ScanDomain manualSelection) {
		// Keeps the given selection itself, not a copy.
		this.manualSelection = manualSelection;
	}

	public ScanDomain getManualSelection() {
		return manualSelection;
	}

	public void setManualSelection(ScanDomain manualSelection) {
		this.manualSelection = manualSelection;
	}

	public Class<RequestScanManualSelectionHandler> getHandlerClass() {
		return RequestScanManualSelectionHandler.class;
	}
}
