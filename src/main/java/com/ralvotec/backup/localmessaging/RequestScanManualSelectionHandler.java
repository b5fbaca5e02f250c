/*
 * Scans the manual selection carried by the request and replies with a ScanResultsMessage. handle
 * returns at once and leaves the work to two threads that share the responded and timedOut flags.
 * The worker runs the scan and sends the result unless timedOut is set. The watcher waits until a
 * reply is sent or the conversation ends, and cancels the scan in the second case.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;
import com.ralvotec.model.QuotaImpact;

import unnamed.AppContext;
import unnamed.ThreadUtils;
import unnamed.LoggingUncaughtExceptionHandler;

/* 
 * The handler for the RequestScanManualSelectionMessage. This handler runs the scan in a separate thread and cancels
 * the scan when the conversation ends before the results were sent.
 */
public class RequestScanManualSelectionHandler implements MessageHandler<RequestScanManualSelectionMessage> {

	private volatile boolean responded;
	private volatile boolean timedOut;

	/**
	 * Creates an initial instance.
	 */
	public RequestScanManualSelectionHandler() {
	}
	
	@Override
	public void handle(Conversation conversation, RequestScanManualSelectionMessage message) {
		responded = false;
		timedOut = false;
		
		// Polls through ThreadUtils.waitBriefly while the conversation is active and no reply has
		// been sent; if it exits without a reply, it marks timedOut and calls cancelScan.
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
				// Runs on the worker thread, so the watcher can call cancelScan while this call is
				// still in progress.
				QuotaImpact quotaImpact = AppContext.INSTANCE.getBackupService().scanManualSelection(message.getManualSelection());
				
				ScanResultsMessage result = new ScanResultsMessage(quotaImpact);
				// Checked again because the watcher may have set timedOut while the scan ran.
				if(!timedOut) {
					conversation.send(result);
					responded = true;
				}
			}

		},"RequestScanMessageHandler");

		answerThread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				super.uncaughtException(thread, throwable);
				
				// If the worker throws, the requester still gets a reply, with a null QuotaImpact,
				// unless the conversation already timed out.
				if(!timedOut) {
					conversation.send(new ScanResultsMessage(null));
					responded = true;
				}
			}
		});
		answerThread.setDaemon(false);
		answerThread.start();
	}

}
