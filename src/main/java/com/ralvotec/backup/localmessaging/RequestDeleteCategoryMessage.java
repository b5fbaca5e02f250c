package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.Category;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks the remote backup controller to delete a category from the backup set.
 */
@XmlRootElement
public class RequestDeleteCategoryMessage implements IMessage {

	/**
	 * Has no request id; the reply is a DeleteCategoryResultMessage taken by the first waiting
	 * DeleteCategoryResultWaiter.
	 */
	private Category category;

	/**
	 * Creates an empty instance.
	 */
	public RequestDeleteCategoryMessage() {
	}

	/**
	 * Creates a new instance.
	 * @param category {@link #setCategory(Category)}
	 */
	public RequestDeleteCategoryMessage(Category category) {
		this.category = category;
	}

	/**
	 * The category to delete.
	 * @return
	 */
	public Category getCategory() {
		return category;
	}

	/**
	 * The category to delete.
	 * @param category
	 */
	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Dispatched to RequestDeleteCategoryHandler.
	 */
	@Override
	public Class<RequestDeleteCategoryHandler> getHandlerClass() {
		return RequestDeleteCategoryHandler.class;
	}

}
