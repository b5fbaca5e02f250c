package com.ralvotec.backup.localmessaging.events;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

/**
 * Forwards an event received from messaging channel to the internal backupset status event dispatcher.
 *
 */
public class BackupEventMessageHandler implements MessageHandler<BackupEventMessage> {

    /**
     * Constructor.
     */
    public BackupEventMessageHandler() {
    }

	@Override
	public void handle(Conversation conversation, BackupEventMessage message) {
		// Events pass through the dispatcher's timestamp check, so an event older than the last
		// one is dropped there.
		AppContext.INSTANCE.getBackupService().getBackupEventSource().dispatch(message.getBackupEvent());
	}

}
