/*
 * Delivers a QuotaImpact to ScanResultsListener, the handler class it names; no request id is
 * carried, so it is not tied to any one request.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.QuotaImpact;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ScanResultsMessage implements IMessage {

	private QuotaImpact quotaImpact;

	/**
	 * For JAXB; quotaImpact stays null until the setter runs.
	 */
	public ScanResultsMessage() {
	}

	public ScanResultsMessage(QuotaImpact quotaImpact) {
		this.quotaImpact = quotaImpact;
	}

	public QuotaImpact getQuotaImpact() {
		return quotaImpact;
	}

	public void setQuotaImpact(QuotaImpact quotaImpact) {
		this.quotaImpact = quotaImpact;
	}

	public Class<ScanResultsListener> getHandlerClass() {
		return ScanResultsListener.class;
	}
}
