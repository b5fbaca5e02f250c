package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

/**
 * The handler that receives the result of a request that saves the backup set.
 */
public class SaveBackupSetResultsListener implements MessageHandler<SaveBackupSetResultsMessage> {

	private volatile boolean ready;
	/**
	 * Not volatile. Its visibility relies on the volatile write to ready that follows it.
	 */
	private SaveBackupSetResultsMessage result;
	
	/**
	 * Creates an initial instance.
	 */
	public SaveBackupSetResultsListener() {
	}
	
	@Override
	public void handle(Conversation conversation, SaveBackupSetResultsMessage message) {
		// Unregistered on the first result, so this listener takes exactly one reply.
		conversation.removeHandler(this);
		this.result = message;
		// Written after result, so a thread that sees ready as true also sees the result.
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
	public SaveBackupSetResultsMessage getResult() {
		return result;
	}	

}
