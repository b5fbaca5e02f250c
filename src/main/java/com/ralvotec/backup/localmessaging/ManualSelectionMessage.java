package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.ScanDomain;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestManualSelectionMessage}s.
 */
@XmlRootElement
public class ManualSelectionMessage implements IMessage {

	/**
	 * Echoes the requester's id. Only this field is an XML attribute.
	 */
	private long requestId;
	/**
	 * No annotation, so JAXB binds it through the public getter and setter as a child element.
	 */
	private ScanDomain manualSelection;

	/**
	 * Creates an empty instance.
	 */
	public ManualSelectionMessage() {
		
	}

	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}.
	 * @param manualSelection {@link #setManualSelection(ScanDomain)}
	 */
	public ManualSelectionMessage(long requestId, ScanDomain manualSelection) {
		// Stored as passed, not copied.
		this.manualSelection = manualSelection;
		this.requestId = requestId;
	}

	/**
	 * The configured manual selection of paths to scan.
	 * @return
	 */
	public ScanDomain getManualSelection() {
		return manualSelection;
	}

	/**
	 * The configured manual selection of paths to scan.
	 * @param manualSelection the manualSelection to set
	 */
	public void setManualSelection(ScanDomain manualSelection) {
		this.manualSelection = manualSelection;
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
	 * Replies of this type are handled by ManualSelectionResponseWaiter.
	 */
	@Override
	public Class<ManualSelectionResponseWaiter> getHandlerClass() {
		return ManualSelectionResponseWaiter.class;
	}
	
}
