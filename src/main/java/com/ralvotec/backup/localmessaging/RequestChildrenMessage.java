package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.ScanDomain;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Requests the children of a folder within the context of a scan.
 */
@XmlRootElement
public class RequestChildrenMessage implements IMessage {

	/**
	 * Per-class counter starting at 0. The next value is taken once per call to the two-argument
	 * constructor.
	 */
	private static final AtomicLong requestCounter = new AtomicLong();
	
	private long requestId;
	/**
	 * No annotation on context or parent, so both are bound as child elements through their public
	 * accessors.
	 */
	private ScanDomain context;
	private LocalRoot parent;
	
	/**
	 * Creates an initial instance.
	 */
	public RequestChildrenMessage() {
	}
	
	/**
	 * Generates a new request id so responses can be correlated.
	 * @param parent
	 * @param context
	 */
	public RequestChildrenMessage(LocalRoot parent,ScanDomain context) {
		// Both objects are stored as passed, not copied.
		this.context = context;
		this.parent = parent;
		// The no-arg constructor skips this and leaves requestId at 0, to be set from the XML
		// attribute.
		this.requestId = requestCounter.getAndIncrement();
	}
	
	/**
	 * The paths to be scanned.
	 * @return the context
	 */
	public ScanDomain getContext() {
		return context;
	}

	/**
	 * The paths to be scanned.
	 * @param context
	 */
	public void setContext(ScanDomain context) {
		this.context = context;
	}
	
	/**
	 * The folder whose children are requested.
	 * @return
	 */
	public LocalRoot getParent() {
		return parent;
	}

	/**
	 * The folder whose children are requested.
	 * @param parent
	 */
	public void setParent(LocalRoot parent) {
		this.parent = parent;
	}
	
	/**
	 * The caller-generated request identifier.
	 * @return
	 */
	@XmlAttribute
	public long getRequestId() {
		return requestId;
	}

	/**
	 * The caller-generated request identifier.
	 * @param requestId
	 */
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	/**
	 * Handled by RequestChildrenHandler.
	 */
	@Override
	public Class<RequestChildrenHandler> getHandlerClass() {
		return RequestChildrenHandler.class;
	}
	
}
