package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.Category;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestAvailableCategoriesMessage}s.
 */
@XmlRootElement
public class AvailableCategoriesMessage implements IMessage {

	/**
	 * Echoes the id of the request this answers, so the waiter can match the reply to its request.
	 */
	private long requestId;
	private List<Category> categories;
	
	/**
	 * Creates an empty instance.
	 */
	public AvailableCategoriesMessage() {
		
	}
	
	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}
	 * @param categories {@link #setCategories(List)}
	 */
	public AvailableCategoriesMessage(long requestId, List<Category> categories) {
		// The list is stored as passed, not copied, so later changes by the caller show up in the
		// message.
		this.categories = categories;
		this.requestId = requestId;
	}
	
	/**
	 * The list of available categories.
	 * @return
	 */
	@XmlElementWrapper
	public List<Category> getCategories() {
		// Returns the stored list itself. The wrapper annotation puts the categories under one
		// enclosing XML element.
		return categories;
	}
	
	/**
	 * The list of available categories.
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
	 * Replies of this type are routed to AvailableCategoriesResponseWaiter.
	 */
	@Override
	public Class<AvailableCategoriesResponseWaiter> getHandlerClass() {
		return AvailableCategoriesResponseWaiter.class;
	}
	
}
