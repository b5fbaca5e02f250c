/*
 * Looks up the categories file for the message's pending backup set and replies with its absolute
 * path under the same request id.
 */
package com.ralvotec.backup.localmessaging;

import java.io.File;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class RequestCategoriesFilesHandler implements MessageHandler<RequestCategoriesFilesMessage> {

	@Override
	public void handle(Conversation conversation, RequestCategoriesFilesMessage message) {
		File file = AppContext.INSTANCE.getBackupService().getCategoriesFilesFile(message.getPendingBackupSet());
		// A missing file is sent as a null path rather than failing.
		conversation.send(new CategoriesFilesMessage(message.getRequestId(), file == null ? null : file.getAbsolutePath()));
	}
}
