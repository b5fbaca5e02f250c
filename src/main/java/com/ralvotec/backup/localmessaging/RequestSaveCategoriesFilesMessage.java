/*
 * Carries a list of category backup set files and the last quota impact the sender saw to
 * RequestSaveCategoriesFilesHandler, which passes both to saveCategoriesFilesChanges. JAXB builds
 * it from XML through the empty constructor and the setters.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.QuotaImpact;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestSaveCategoriesFilesMessage implements IMessage {

	private List<CategoryBackupSetFile> categoriesFiles;
	private QuotaImpact lastKnownQuotaImpact;

	public RequestSaveCategoriesFilesMessage() {
	}

	public RequestSaveCategoriesFilesMessage(List<CategoryBackupSetFile> categoriesFiles, QuotaImpact lastKnownQuotaImpact) {
		// Stores the caller's list itself, not a copy.
		this.categoriesFiles = categoriesFiles;
		this.lastKnownQuotaImpact = lastKnownQuotaImpact;
	}

	public List<CategoryBackupSetFile> getCategoriesFiles() {
		return categoriesFiles;
	}

	/**
	 * On the setter, JAXB applies the wrapper to the property, so the list's entries are nested in
	 * one enclosing element.
	 */
	@XmlElementWrapper
	public void setCategoriesFiles(List<CategoryBackupSetFile> categoriesFiles) {
		this.categoriesFiles = categoriesFiles;
	}

	public QuotaImpact getLastKnownQuotaImpact() {
		return lastKnownQuotaImpact;
	}

	public void setLastKnownQuotaImpact(QuotaImpact lastKnownQuotaImpact) {
		this.lastKnownQuotaImpact = lastKnownQuotaImpact;
	}

	public Class<RequestSaveCategoriesFilesHandler> getHandlerClass() {
		return RequestSaveCategoriesFilesHandler.class;
	}
}
