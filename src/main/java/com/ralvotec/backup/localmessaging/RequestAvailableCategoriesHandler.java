/*
 * Replies to a RequestAvailableCategoriesMessage with the backup service's available categories,
 * copying the request id so that only the AvailableCategoriesResponseWaiter built with that id
 * accepts the answer.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestAvailableCategoriesHandler implements MessageHandler<RequestAvailableCategoriesMessage> {

	@Override
	public void handle(Conversation conversation, RequestAvailableCategoriesMessage message) {
		conversation.send(new AvailableCategoriesMessage(message.getRequestId(),
				AppContext.INSTANCE.getBackupService().getAvailableCategories()));
	}
}
