/*
 * Deletes the named category through the backup service and replies with the result in a
 * DeleteCategoryResultMessage, which DeleteCategoryResultWaiter picks up.
 */
package com.ralvotec.backup.localmessaging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestDeleteCategoryHandler implements MessageHandler<RequestDeleteCategoryMessage> {

	private static final Logger LOGGER = LogManager.getLogger(RequestDeleteCategoryHandler.class);

	@Override
	public void handle(Conversation conversation, RequestDeleteCategoryMessage message) {
		try {
			conversation.send(new DeleteCategoryResultMessage(
					AppContext.INSTANCE.getBackupService().deleteCategory(message.getCategory())));
		} catch (Exception ex) {
			LOGGER.error("Could not save new backup set categories configuration.", ex);
			conversation.send(new DeleteCategoryResultMessage(false));
		}
	}
}
