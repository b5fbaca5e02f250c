/*
 * Answers a RequestBackupSetMessage with a BackupSetMessage holding the service's current quota
 * impact, echoing the request id for BackupSetResponseWaiter.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestBackupSetHandler implements MessageHandler<RequestBackupSetMessage> {

	@Override
	public void handle(Conversation conversation, RequestBackupSetMessage message) {
		conversation.send(new BackupSetMessage(message.getRequestId(),
				AppContext.INSTANCE.getBackupService().getQuotaImpact()));
	}
}
