package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;
import com.ralvotec.model.QuotaImpact;

import unnamed.AppContext;
import unnamed.ThreadUtils;
import unnamed.LoggingUncaughtExceptionHandler;

/* 
 * The handler for the RequestScanCategoriesMessage. This handler runs the scan in a separate thread and cancels the
 * scan when the conversation ends before the results were sent.
 */
public class RequestScanCategoriesHandler implements MessageHandler<RequestScanCategoriesMessage> {

	/**
	 * Shared between the watcher and scan threads, hence volatile.
	 */
	private volatile boolean responded;
	private volatile boolean timedOut;

	/**
	 * Creates an initial instance.
	 */
	public RequestScanCategoriesHandler() {
	}
	
	@Override
	public void handle(Conversation conversation, RequestScanCategoriesMessage message) {
		// Reset on every call, because these fields belong to the handler instance and not to one
		// request.
		responded = false;
		timedOut = false;
		
		// Busy-waits through ThreadUtils until a reply is sent or the conversation ends. In the
		// second case it cancels the scan.
		Thread checkConnectionThread = new Thread(()->{
			while(conversation.isActive() && !responded) 
				ThreadUtils.waitBriefly();
			
			if(!responded) {
				timedOut = true;
				AppContext.INSTANCE.getBackupService().cancelScan();
			}
		},"RequestScanMessageHandlerCheckConnection");
		checkConnectionThread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
		checkConnectionThread.setDaemon(false);
		checkConnectionThread.start();
		
		Thread answerThread = new Thread(()->{
			if(!timedOut) {
				QuotaImpact quotaImpact = AppContext.INSTANCE.getBackupService().scanCategories(message.getCategories());
				
				ScanResultsMessage result = new ScanResultsMessage(quotaImpact);
				// Re-checked after the scan, since the watcher may have timed the request out in
				// the meantime.
				if(!timedOut) {
					conversation.send(result);
					responded = true;
				}
			}

		},"RequestScanMessageHandler");
		// An exception in the scan becomes a null ScanResultsMessage so the requester is not left
		// waiting.
		answerThread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				super.uncaughtException(thread, throwable);
				
				if(!timedOut) {
					conversation.send(new ScanResultsMessage(null));
					responded = true;
				}
			}
		});
		// Non-daemon, so the JVM does not exit mid-scan.
		answerThread.setDaemon(false);
		answerThread.start();
	}

}
