/*
 * Replies to a RequestIncludedCategoriesMessage with the service's included categories, keeping
 * the request id so IncludedCategoriesResponseWaiter can match the answer to its request.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestIncludedCategoriesHandler implements MessageHandler<RequestIncludedCategoriesMessage> {

	@Override
	public void handle(Conversation conversation, RequestIncludedCategoriesMessage message) {
		conversation.send(new IncludedCategoriesMessage(message.getRequestId(),
				AppContext.INSTANCE.getBackupService().getIncludedCategories()));
	}
}
