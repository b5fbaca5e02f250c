/*
 * Marks that a PauseBackupCompletedMessage, as sent by PauseBackupHandler, has arrived; no id is
 * compared, so the first one matches and the handler then unregisters.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class PauseBackupCompletedWaiter implements MessageHandler<PauseBackupCompletedMessage> {

	private volatile boolean received = false;

	@Override
	public void handle(Conversation conversation, PauseBackupCompletedMessage message) {
		conversation.removeHandler(this);
		received = true;
	}

	public boolean isReceived() {
		return received;
	}
}
