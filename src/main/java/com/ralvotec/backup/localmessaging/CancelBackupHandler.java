package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

/**
 * Cancels the pending backup process of the current context and answers with a
 * <code>CancelBackupCompletedMessage</code>.
 */
public class CancelBackupHandler implements MessageHandler<CancelBackupMessage> {

	@Override
	public void handle(Conversation conversation, CancelBackupMessage message) {
		AppContext.INSTANCE.getBackupService().cancelBackup();
		// Sent only after cancelBackup returns, so a waiter knows the cancel call has finished.
		conversation.send(new CancelBackupCompletedMessage());
	}
}
