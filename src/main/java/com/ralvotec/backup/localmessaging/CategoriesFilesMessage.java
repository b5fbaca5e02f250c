package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestCategoriesFilesMessage}s.
 */
@XmlRootElement
public class CategoriesFilesMessage implements IMessage {

	private long requestId;
	/**
	 * A path to a file that holds the list, not the list itself. It is serialized as an XML
	 * attribute.
	 */
	private String filePath;
	
	/**
	 * Creates an empty instance.
	 */
	public CategoriesFilesMessage() {
		
	}
	
	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}
	 * @param filePath {@link #setFilePath(String)}
	 */
	public CategoriesFilesMessage(long requestId, String filePath) {
		// Both values are stored as passed. requestId should echo the request being answered so
		// the reply can be matched.
		this.filePath = filePath;
		this.requestId = requestId;
	}
	
	/**
	 * The path to the list of files corresponding to the included categories.
	 * @return
	 */
	@XmlAttribute
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * The path to the list of files corresponding to the included categories.
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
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
	 * Replies of this type go to CategoriesFilesResponseWaiter.
	 */
	@Override
	public Class<CategoriesFilesResponseWaiter> getHandlerClass() {
		return CategoriesFilesResponseWaiter.class;
	}
	
}
