/*
 * Sets the backup location from a NewBackupLocationMessage as the root of the stored manual
 * selection and saves it back through the backup service.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;
import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.ScanDomain;

import java.nio.file.Paths;

import unnamed.AppContext;
import unnamed.ScanDomainController;

public class NewBackupLocationHandler implements MessageHandler<NewBackupLocationMessage> {

	/**
	 * Synchronized so two messages on the same handler instance cannot interleave their read,
	 * change and save.
	 */
	@Override
	public synchronized void handle(Conversation conversation, NewBackupLocationMessage message) {
		ScanDomain currentManualSelection = AppContext.INSTANCE.getBackupService().getManualSelection();
		ScanDomainController controller = new ScanDomainController(currentManualSelection);
		// Paths.get throws InvalidPathException for a malformed location, before anything is
		// saved.
		controller.setRoot(new LocalRoot(null, Paths.get(message.getBackupLocation())));
		AppContext.INSTANCE.getBackupService().saveManualSelection(controller.getScanDomain(), false);
	}
}
