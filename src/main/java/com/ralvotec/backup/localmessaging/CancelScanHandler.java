package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

/**
 * Cancels the pending scan process of the current context and answers with a
 * <code>CancelScanCompletedMessage</code>.
 */
public class CancelScanHandler implements MessageHandler<CancelScanMessage> {

	@Override
	public void handle(Conversation conversation, CancelScanMessage message) {
		AppContext.INSTANCE.getBackupService().cancelScan();
		// Sent only after cancelScan returns, so a waiter knows the cancel call has finished.
		conversation.send(new CancelScanCompletedMessage());
	}
}
