/*
 * Answers a backup-set scan request with a ScanResultsMessage and abandons the scan if the
 * conversation ends first. handle starts a watcher thread and a worker thread. The two threads
 * coordinate only through the two volatile flags: the worker sets responded after sending, and the
 * watcher sets timedOut and cancels the scan when the conversation stops being active before any
 * reply.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;
import com.ralvotec.model.QuotaImpact;

import unnamed.AppContext;
import unnamed.ThreadUtils;
import unnamed.LoggingUncaughtExceptionHandler;

/* 
 * The handler for the RequestScanBackupSetMessage. This handler runs the scan in a separate thread and cancels the
 * scan when the conversation ends before the results were sent.
 */
public class RequestScanBackupSetHandler implements MessageHandler<RequestScanBackupSetMessage> {

	/**
	 * Set by whichever path sends a reply, the worker or its exception handler; it ends the
	 * watcher's polling loop.
	 */
	private volatile boolean responded;
	/**
	 * Set only by the watcher; the worker checks it before scanning and again before sending.
	 */
	private volatile boolean timedOut;

	/**
	 * Creates an initial instance.
	 */
	public RequestScanBackupSetHandler() {
	}
	
	@Override
	public void handle(Conversation conversation, RequestScanBackupSetMessage message) {
		// The flags live on the instance, so each call clears them before starting its threads.
		responded = false;
		timedOut = false;
		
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
				QuotaImpact quotaImpact = AppContext.INSTANCE.getBackupService().scanBackupSet();
				ScanResultsMessage result = new ScanResultsMessage(quotaImpact);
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
				
				if(!timedOut) {
					// A failed scan still gets a reply, carrying a null QuotaImpact.
					conversation.send(new ScanResultsMessage(null));
					responded = true;
				}
			}
		});
		answerThread.setDaemon(false);
		answerThread.start();
	}

}
