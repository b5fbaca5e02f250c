/*
 * Stores the first DeleteCategoryResultMessage delivered to it and unregisters itself; no request
 * id is checked, so with two delete requests in flight it takes whichever result comes first.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class DeleteCategoryResultWaiter implements MessageHandler<DeleteCategoryResultMessage> {

	private volatile boolean received;
	private DeleteCategoryResultMessage deleteCategoryResultMessage;

	@Override
	public void handle(Conversation conversation, DeleteCategoryResultMessage message) {
		conversation.removeHandler(this);
		this.deleteCategoryResultMessage = message;
		received = true;
	}

	public boolean isReceived() {
		return received;
	}

	public DeleteCategoryResultMessage getDeleteCategoryResultMessage() {
		return deleteCategoryResultMessage;
	}
}
