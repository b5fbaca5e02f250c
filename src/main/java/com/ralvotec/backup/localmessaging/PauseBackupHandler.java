package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

/**
 * Pauses the pending backup process of the current context and answers with a
 * <code>PauseBackupCompletedMessage</code>.
 */
public class PauseBackupHandler implements MessageHandler<PauseBackupMessage> {

	@Override
	public void handle(Conversation conversation, PauseBackupMessage message) {
		AppContext.INSTANCE.getBackupService().pauseBackup();
		// Sent only after pauseBackup returns, so a waiter knows the pause call has finished.
		conversation.send(new PauseBackupCompletedMessage());
	}
}
