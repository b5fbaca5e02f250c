package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;
import unnamed.LoggingUncaughtExceptionHandler;

/**
 * The handler that takes a {@code RequestValidatePathMessage} and validates whether the path can be added to the given context. The
 * validation runs in a separate thread.
 */
public class RequestValidatePathHandler implements MessageHandler<RequestValidatePathMessage> {


	/**
	 * Only constructor.
	 */
	public RequestValidatePathHandler() {
	}


	@Override
	public void handle(Conversation conversation, RequestValidatePathMessage message) {
		// Validation runs on its own thread, named with the request id. The reply carries that id
		// so the caller can match it.
		Thread thread = new Thread(()->{
			conversation
			.send(new PathStatusMessage(message.getRequestId(), 
					AppContext.INSTANCE.getBackupService().isPathValid(message.getPath(), message.getContext())));
		},"RequestValidatePathMessageHandler"+message.getRequestId());
		
		
		// An exception during validation is reported as an invalid path instead of leaving the
		// request unanswered.
		thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				super.uncaughtException(t, ex);
				
				conversation.send(new PathStatusMessage(message.getRequestId(), false));
			}
		});
		
		thread.start();
	}

}
