/*
 * Carries a category list and a usePendingBackupSet flag to SaveBackupSetCategoriesHandler, the
 * handler class it names. The empty constructor and setters let JAXB rebuild it from XML.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.Category;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestSaveCategoriesMessage implements IMessage {

	private List<Category> categories;
	private boolean usePendingBackupSet;

	public RequestSaveCategoriesMessage() {
	}

	public RequestSaveCategoriesMessage(List<Category> categories, boolean usePendingBackupSet) {
		// The list is kept by reference; changes the caller makes afterwards show in this message.
		this.categories = categories;
		this.usePendingBackupSet = usePendingBackupSet;
	}

	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * Puts the list entries inside one wrapper element in the XML.
	 */
	@XmlElementWrapper
	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public boolean getUsePendingBackupSet() {
		return usePendingBackupSet;
	}

	public void setUsePendingBackupSet(boolean usePendingBackupSet) {
		this.usePendingBackupSet = usePendingBackupSet;
	}

	public Class<SaveBackupSetCategoriesHandler> getHandlerClass() {
		return SaveBackupSetCategoriesHandler.class;
	}
}
