/*
 * Stores the PathStatusMessage matching the request id it was built with and then leaves the
 * conversation, so a caller can poll isReceived before reading the status.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class PathStatusResponseWaiter implements MessageHandler<PathStatusMessage> {

	private final long requestId;
	private volatile boolean received;
	private PathStatusMessage pathStatusMessage;

	public PathStatusResponseWaiter(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public void handle(Conversation conversation, PathStatusMessage message) {
		// Messages for other ids are ignored, and the handler stays registered for its own.
		if (requestId == message.getRequestId() && !received) {
			conversation.removeHandler(this);
			this.pathStatusMessage = message;
			received = true;
		}
	}

	public boolean isReceived() {
		return received;
	}

	public PathStatusMessage getPathStatusMessage() {
		return pathStatusMessage;
	}
}
