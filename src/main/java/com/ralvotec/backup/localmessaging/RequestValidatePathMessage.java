/*
 * Asks RequestValidatePathHandler to check a path within a ScanDomain context, tagged with a
 * request id from a static counter so a reply can be matched.
 */
package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.ScanDomain;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequestValidatePathMessage implements IMessage {

	/**
	 * Separate from the counter in RequestManualSelectionMessage, so the two message types can
	 * carry the same id values.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();

	private long requestId;
	private String path;
	private ScanDomain context;

	public RequestValidatePathMessage() {
	}

	public RequestValidatePathMessage(String path, ScanDomain context) {
		this.path = path;
		this.context = context;
		requestId = requestCounter.getAndIncrement();
	}

	public ScanDomain getContext() {
		return context;
	}

	public void setContext(ScanDomain context) {
		this.context = context;
	}

	/**
	 * Path and request id are XML attributes; context, lacking one, is written as a child element.
	 */
	@XmlAttribute
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute
	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public Class<RequestValidatePathHandler> getHandlerClass() {
		return RequestValidatePathHandler.class;
	}
}
