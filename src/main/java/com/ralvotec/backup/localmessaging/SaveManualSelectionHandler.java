/*
 * Saves the requested manual selection through the backup service on the calling thread. It
 * replies with a SaveBackupSetResultsMessage that carries the service's result, or false when
 * saving throws.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.AppContext;

/**
 * The handler that takes a {@code RequestSaveManualSelectionMessage} and saves the new manual selection.
 */
public class SaveManualSelectionHandler implements MessageHandler<RequestSaveManualSelectionMessage> {

	private static final Logger LOGGER = LogManager.getLogger(SaveManualSelectionHandler.class);
	
	/**
	 * Only constructor.
	 */
	public SaveManualSelectionHandler() {
	}
	
	@Override
	public void handle(Conversation conversation, RequestSaveManualSelectionMessage message) {
		
		// The message's usePendingBackupSet flag is passed through to the service unchanged.
		try {
			conversation.send(new SaveBackupSetResultsMessage(AppContext.INSTANCE.getBackupService().saveManualSelection(message.getManualSelection(), message.getUsePendingBackupSet())));
		}
		catch(Exception ex) {
			// Any exception from the try, including one thrown by send, lands here and is logged
			// rather than rethrown.
			LOGGER.error("Could not save new backup set manual selection configuration.",ex);
			conversation.send(new SaveBackupSetResultsMessage(false));
		}
		
	}

}
