/*
 * Collects the IncludedCategoriesMessage that RequestIncludedCategoriesHandler returns for this
 * waiter's request id and removes itself from the conversation once that reply is stored.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class IncludedCategoriesResponseWaiter implements MessageHandler<IncludedCategoriesMessage> {

	private final long requestId;
	private volatile boolean received;
	private IncludedCategoriesMessage includedCategoriesMessage;

	public IncludedCategoriesResponseWaiter(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public void handle(Conversation conversation, IncludedCategoriesMessage message) {
		if (requestId == message.getRequestId() && !received) {
			conversation.removeHandler(this);
			this.includedCategoriesMessage = message;
			// The flag is set after the message, so the volatile write publishes it to a reader
			// that sees true.
			received = true;
		}
	}

	public boolean isReceived() {
		return received;
	}

	public IncludedCategoriesMessage getIncludedCategoriesMessage() {
		return includedCategoriesMessage;
	}
}
