/*
 * Saves edited categories files through the backup service, passing the last quota impact the
 * sender knew of, and reports the outcome in a SaveBackupSetResultsMessage.
 */
package com.ralvotec.backup.localmessaging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestSaveCategoriesFilesHandler implements MessageHandler<RequestSaveCategoriesFilesMessage> {

	private static final Logger LOGGER = LogManager.getLogger(RequestSaveCategoriesFilesHandler.class);

	@Override
	public void handle(Conversation conversation, RequestSaveCategoriesFilesMessage message) {
		try {
			conversation.send(new SaveBackupSetResultsMessage(
					AppContext.INSTANCE.getBackupService().saveCategoriesFilesChanges(message.getCategoriesFiles(),
							message.getLastKnownQuotaImpact())));
		} catch (Exception ex) {
			LOGGER.error("Could not save new backup set categories configuration.", ex);
			conversation.send(new SaveBackupSetResultsMessage(false));
		}
	}
}
