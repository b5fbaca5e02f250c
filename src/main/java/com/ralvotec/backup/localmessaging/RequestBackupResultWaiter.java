/*
 * Keeps the first RequestBackupResultMessage that reaches it, the reply RequestBackupHandler sends
 * with startBackup's result, and removes itself from the conversation.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class RequestBackupResultWaiter implements MessageHandler<RequestBackupResultMessage> {

	private volatile boolean received;
	private RequestBackupResultMessage requestBackupResultMessage;

	@Override
	public void handle(Conversation conversation, RequestBackupResultMessage message) {
		conversation.removeHandler(this);
		this.requestBackupResultMessage = message;
		// No id is compared, so the result of whichever backup request answers first is taken.
		received = true;
	}

	public boolean isReceived() {
		return received;
	}

	public RequestBackupResultMessage getRequestBackupResultMessage() {
		return requestBackupResultMessage;
	}
}
