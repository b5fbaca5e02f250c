/*
 * Waits for the CategoriesFilesMessage that RequestCategoriesFilesHandler sends back for a given
 * request id, storing it and dropping itself from the conversation on the first match.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class CategoriesFilesResponseWaiter implements MessageHandler<CategoriesFilesMessage> {

	private final long requestId;
	private volatile boolean received;
	private CategoriesFilesMessage categoriesFilesMessage;

	public CategoriesFilesResponseWaiter(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public void handle(Conversation conversation, CategoriesFilesMessage message) {
		if (requestId == message.getRequestId() && !received) {
			conversation.removeHandler(this);
			// The stored message may hold a null path when the backup service found no categories
			// file.
			this.categoriesFilesMessage = message;
			received = true;
		}
	}

	public boolean isReceived() {
		return received;
	}

	public CategoriesFilesMessage getCategoriesFilesMessage() {
		return categoriesFilesMessage;
	}
}
