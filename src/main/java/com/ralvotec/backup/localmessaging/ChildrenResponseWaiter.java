/*
 * Picks out the ChildrenMessage carrying this waiter's request id, keeps it and removes itself
 * from the conversation; isReceived tells a polling thread when to read it.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class ChildrenResponseWaiter implements MessageHandler<ChildrenMessage> {

	private final long requestId;
	private volatile boolean received;
	private ChildrenMessage childrenMessage;

	public ChildrenResponseWaiter(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public void handle(Conversation conversation, ChildrenMessage message) {
		if (requestId == message.getRequestId() && !received) {
			conversation.removeHandler(this);
			// Its children can be null when the lookup thread in RequestChildrenHandler threw.
			this.childrenMessage = message;
			received = true;
		}
	}

	public boolean isReceived() {
		return received;
	}

	public ChildrenMessage getChildrenMessage() {
		return childrenMessage;
	}
}
