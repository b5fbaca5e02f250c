/*
 * Answers a RequestChildrenMessage from a new thread so that handle returns at once; device
 * parents are listed with getChildren, other parents with getChildrenInDomain under the message's
 * context.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;
import unnamed.LoggingUncaughtExceptionHandler;

public class RequestChildrenHandler implements MessageHandler<RequestChildrenMessage> {

	@Override
	public void handle(Conversation conversation, RequestChildrenMessage message) {
		// The thread name ends with the request id: id 7 gives RequestChildrenMessageHandler7.
		Thread thread = new Thread(
				() -> conversation.send(new ChildrenMessage(message.getRequestId(), message.getParent().isDevice() ?
						AppContext.INSTANCE.getBackupService().getChildren(message.getParent()) :
						AppContext.INSTANCE.getBackupService().getChildrenInDomain(message.getParent(), message.getContext()))),
				"RequestChildrenMessageHandler" + message.getRequestId());
		thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				super.uncaughtException(thread, throwable);
				// After logging, a reply with null children is sent so the waiter for this id
				// still gets an answer.
				conversation.send(new ChildrenMessage(message.getRequestId(), null));
			}
		});
		thread.start();
	}
}
