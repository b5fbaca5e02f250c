/*
 * Flags the arrival of a CancelScanCompletedMessage, the reply CancelScanHandler sends after
 * cancelling the scan; no id is compared, so any such message matches.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

public class CancelScanCompletedWaiter implements MessageHandler<CancelScanCompletedMessage> {

	private volatile boolean received = false;

	@Override
	public void handle(Conversation conversation, CancelScanCompletedMessage message) {
		conversation.removeHandler(this);
		received = true;
	}

	public boolean isReceived() {
		return received;
	}
}
