/*
 * Sends a list of categories to RequestScanCategoriesHandler, the handler class it names; JAXB
 * rebuilds it through the empty constructor and the setter.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.Category;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestScanCategoriesMessage implements IMessage {

	private List<Category> categories;

	/**
	 * Leaves the list null until JAXB calls the setter.
	 */
	public RequestScanCategoriesMessage() {
	}

	public RequestScanCategoriesMessage(List<Category> categories) {
		this.categories = categories;
	}

	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * Wraps the list entries in one enclosing XML element.
	 */
	@XmlElementWrapper
	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public Class<RequestScanCategoriesHandler> getHandlerClass() {
		return RequestScanCategoriesHandler.class;
	}
}
