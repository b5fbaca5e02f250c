/*
 * Relays backup events to one client conversation. A BackupEventHandlerMessage makes handle
 * remember that conversation and send the last seen event at once; this is null before any event
 * has arrived. After that, onBackupEvent forwards only events that are not equal to the previous
 * one, and only while the stored conversation is active. A later subscription replaces the earlier
 * conversation.
 */
package com.ralvotec.backup.localmessaging.events;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;
import com.ralvotec.model.BackupEvent;

import unnamed.BackupEventSource;

/**
 * An event handler that forwards any status updates to the client.
 *
 */
public class BackupEventForwarder implements BackupEventSource.BackupEventHandler, MessageHandler<BackupEventHandlerMessage> {

	private Conversation conversation;
	private BackupEvent lastEvent;
	
	
	/**
	 * Default constructor.
	 */
	public BackupEventForwarder() {
	}


	@Override
	public void handle(Conversation conversation, BackupEventHandlerMessage message) {
	    this.conversation = conversation;
	    conversation.send(new BackupEventMessage(lastEvent));
	}
	
	@Override
	public void onBackupEvent(BackupEvent event) {
		// The equality check drops repeats, so a client sees each distinct event once. The event
		// is still recorded when no conversation is active.
		if( lastEvent == null || !lastEvent.equals(event)){
			lastEvent = event;
	        if(conversation != null && conversation.isActive()){
	        	conversation.send(new BackupEventMessage(event));
	        }
		}
	}

}
