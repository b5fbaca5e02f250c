package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.QuotaImpact;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestBackupSetMessage}s.
 */
@XmlRootElement
public class BackupSetMessage implements IMessage {

	private long requestId;
	private QuotaImpact quotaImpact;
	
	/**
	 * Creates an empty instance.
	 */
	public BackupSetMessage() {
		
	}
	
	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}.
	 * @param quotaImpact {@link #setQuotaImpact(QuotaImpact)}
	 */
	public BackupSetMessage(long requestId, QuotaImpact quotaImpact) {
		this.quotaImpact = quotaImpact;
		this.requestId = requestId;
	}

	/**
	 * The {@link QuotaImpact} for the configured backup set.
	 * @return
	 */
	public QuotaImpact getQuotaImpact() {
		return quotaImpact;
	}

	/**
	 * The {@link QuotaImpact} for the configured backup set.
	 * @param quotaImpact
	 */
	public void setQuotaImpact(QuotaImpact quotaImpact) {
		this.quotaImpact = quotaImpact;
	}

	/**
	 * The caller-generated request identifier.
	 * @param requestId
	 */
	@XmlAttribute
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}
	
	/**
	 * The caller-generated request identifier.
	 * @return
	 */
	public long getRequestId() {
		return requestId;
	}
	
	@Override
	public Class<BackupSetResponseWaiter> getHandlerClass() {
		return BackupSetResponseWaiter.class;
	}
	
}
