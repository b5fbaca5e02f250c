package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

/* 
 * The handler that receives the results of a scan request.
 */
public class ScanResultsListener implements MessageHandler<ScanResultsMessage> {

	private volatile boolean ready;
	/**
	 * Published through the volatile ready flag written after it.
	 */
	private ScanResultsMessage result;
	
	/**
	 * Only constructor.
	 */
	public ScanResultsListener() {
	}
	
	@Override
	public void handle(Conversation conversation, ScanResultsMessage message) {
		// Removes itself on the first message, so later results reach other handlers.
		conversation.removeHandler(this);
		this.result = message;
		// Must stay after the result assignment for the result to be visible to pollers of
		// isReady.
		this.ready = true;
	}

	/**
	 * Whether a response has been received.
	 * @return
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * The response that was received.
	 * @return
	 */
	public ScanResultsMessage getResult() {
		return result;
	}	

}
