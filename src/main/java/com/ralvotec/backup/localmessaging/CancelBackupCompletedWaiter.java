/*
 * Records that a CancelBackupCompletedMessage, as sent by CancelBackupHandler, arrived; no id is
 * compared, so the first such message counts and the handler then unregisters itself.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class CancelBackupCompletedWaiter implements MessageHandler<CancelBackupCompletedMessage> {

	private volatile boolean received = false;

	@Override
	public void handle(Conversation conversation, CancelBackupCompletedMessage message) {
		conversation.removeHandler(this);
		received = true;
	}

	public boolean isReceived() {
		return received;
	}
}
