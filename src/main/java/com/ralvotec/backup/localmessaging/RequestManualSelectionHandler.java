/*
 * Sends the backup service's current manual selection back in a ManualSelectionMessage carrying
 * the incoming request id, which ManualSelectionResponseWaiter compares against its own.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestManualSelectionHandler implements MessageHandler<RequestManualSelectionMessage> {

	@Override
	public void handle(Conversation conversation, RequestManualSelectionMessage message) {
		conversation.send(new ManualSelectionMessage(message.getRequestId(),
				AppContext.INSTANCE.getBackupService().getManualSelection()));
	}
}
