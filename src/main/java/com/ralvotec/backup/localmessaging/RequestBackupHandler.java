/*
 * Starts a backup through the backup service and sends whatever startBackup returns in a
 * RequestBackupResultMessage, with no request id attached.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestBackupHandler implements MessageHandler<RequestBackupMessage> {

	@Override
	public void handle(Conversation conversation, RequestBackupMessage message) {
		conversation.send(new RequestBackupResultMessage(AppContext.INSTANCE.getBackupService().startBackup()));
	}
}
