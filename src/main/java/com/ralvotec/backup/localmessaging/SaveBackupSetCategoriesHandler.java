/*
 * Saves backup-set categories on request by passing the message's categories and pending-set flag
 * to the backup service. The boolean result is sent back on the same conversation as a
 * SaveBackupSetResultsMessage. Any exception from the save is logged and turned into a false
 * reply, so a failing save still gets an answer.
 */
package com.ralvotec.backup.localmessaging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.AppContext;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

/**
 * A handler for saving categories in a backupset.
 *
 */
public class SaveBackupSetCategoriesHandler
        implements MessageHandler<RequestSaveCategoriesMessage> {

    private static final Logger LOGGER = LogManager.getLogger(SaveBackupSetCategoriesHandler.class);

    @Override
    public void handle(Conversation conversation, RequestSaveCategoriesMessage message) {
        try {
            // The reply carries exactly what saveCategories returns, so a false from the service
            // reaches the requester unchanged.
            conversation.send(new SaveBackupSetResultsMessage(AppContext.INSTANCE
                    .getBackupService().saveCategories(message.getCategories(),
                            message.getUsePendingBackupSet())));
        } catch (Exception ex) {
            LOGGER.error("Could not save new backup set categories configuration.", ex);
            conversation.send(new SaveBackupSetResultsMessage(false));
        }

    }

}
