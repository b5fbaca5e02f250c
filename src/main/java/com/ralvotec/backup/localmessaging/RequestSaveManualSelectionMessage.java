/*
 * Transfers a ScanDomain manual selection plus a usePendingBackupSet flag to
 * SaveManualSelectionHandler, the class returned by getHandlerClass. JAXB creates instances
 * through the no-argument constructor and fills both properties via the setters.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.ScanDomain;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestSaveManualSelectionMessage implements IMessage {

	private ScanDomain manualSelection;
	private boolean usePendingBackupSet;

	/**
	 * Left for JAXB: the selection stays null and the flag false until the setters run.
	 */
	public RequestSaveManualSelectionMessage() {
	}

	public RequestSaveManualSelectionMessage(ScanDomain manualSelection, boolean usePendingBackupSet) {
		this.manualSelection = manualSelection;
		this.usePendingBackupSet = usePendingBackupSet;
	}

	public ScanDomain getManualSelection() {
		return manualSelection;
	}

	public void setManualSelection(ScanDomain manualSelection) {
		this.manualSelection = manualSelection;
	}

	public boolean getUsePendingBackupSet() {
		return usePendingBackupSet;
	}

	public void setUsePendingBackupSet(boolean usePendingBackupSet) {
		this.usePendingBackupSet = usePendingBackupSet;
	}

	public Class<SaveManualSelectionHandler> getHandlerClass() {
		return SaveManualSelectionHandler.class;
	}
}
