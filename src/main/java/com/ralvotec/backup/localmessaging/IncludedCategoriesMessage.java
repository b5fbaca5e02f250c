package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.Category;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestIncludedCategoriesMessage}s.
 */
@XmlRootElement
public class IncludedCategoriesMessage implements IMessage {

	/**
	 * Echoes the id of the RequestIncludedCategoriesMessage being answered.
	 */
	private long requestId;
	private List<Category> categories;
	
	/**
	 * Creates an empty instance.
	 */
	public IncludedCategoriesMessage() {
		
	}
	
	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}
	 * @param categories {@link #setCategories(List)}
	 */
	public IncludedCategoriesMessage(long requestId, List<Category> categories) {
		// Stored as passed, without copying.
		this.categories = categories;
		this.requestId = requestId;
	}
	
	/**
	 * The list of included categories.
	 * @return
	 */
	@XmlElementWrapper
	public List<Category> getCategories() {
		// Returns the stored list itself. The wrapper annotation nests the categories under one
		// enclosing XML element.
		return categories;
	}
	
	/**
	 * The list of included categories.
	 * @param categories
	 */
	public void setCategories(List<Category> categories) {
		this.categories = categories;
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
	 * Dispatched to IncludedCategoriesResponseWaiter.
	 */
	@Override
	public Class<IncludedCategoriesResponseWaiter> getHandlerClass() {
		return IncludedCategoriesResponseWaiter.class;
	}
	
}
