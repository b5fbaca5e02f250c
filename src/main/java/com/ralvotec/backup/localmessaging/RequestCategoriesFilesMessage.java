package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the remote backup controller to return the list of all files corresponding to the included categories; the controller should
 * respond with a {@link CategoriesFilesMessage} containing the path to a file with that list.
 */
@XmlRootElement
public class RequestCategoriesFilesMessage implements IMessage {

	/**
	 * Shared by all instances of this class. Each id-generating constructor takes the next value.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();
	private long requestId;
	/**
	 * Serialized as an XML attribute through the annotated setter.
	 */
	private boolean pendingBackupSet;
	/**
	 * Creates an initial instance.
	 */
	public RequestCategoriesFilesMessage() {
	}
	
	/**
	 * Generates a new request id so responses can be correlated.
	 * @param pendingBackupSet
	 */
	public RequestCategoriesFilesMessage(boolean pendingBackupSet) {
		// Unlike the no-arg constructor, this one assigns a fresh request id. The no-arg
		// constructor leaves requestId at 0 for JAXB to set.
		this.pendingBackupSet = pendingBackupSet;
		this.requestId = requestCounter.getAndIncrement();
	}
	
	/**
	 * Whether to return files for the pending backup set. 
	 * @return
	 */
	public boolean getPendingBackupSet() {
		return pendingBackupSet;
	}

	/**
	 * Whether to return files for the pending backup set. 
	 * @param pendingBackupSet
	 */
	@XmlAttribute
	public void setPendingBackupSet(boolean pendingBackupSet) {
		this.pendingBackupSet = pendingBackupSet;
	}
	
	/**
	 * The caller-generated request identifier.
	 * @return
	 */
	@XmlAttribute
	public long getRequestId() {
		return requestId;
	}

	/**
	 * The caller-generated request identifier.
	 * @param requestId
	 */
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	/**
	 * Dispatched to RequestCategoriesFilesHandler.
	 */
	@Override
	public Class<RequestCategoriesFilesHandler> getHandlerClass() {
		return RequestCategoriesFilesHandler.class;
	}
	
}
