package com.ralvotec.backup.localmessaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.LocalRoot;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the message sent to respond to {@code RequestChildrenMessage}s.
 */
@XmlRootElement
public class ChildrenMessage implements IMessage {

	/**
	 * Echoes the id of the originating RequestChildrenMessage so the waiter can pair the reply
	 * with its request.
	 */
	private long requestId;
	private List<LocalRoot> children;
	
	/**
	 * Creates an empty instance.
	 */
	public ChildrenMessage() {
		
	}
	
	/**
	 * Creates a new instance.
	 * @param requestId {@link #setRequestId(long)}.
	 * @param children {@link #setChildren(List)}
	 */
	public ChildrenMessage(long requestId, List<LocalRoot> children) {
		// The list is stored by reference, not copied.
		this.children = children;
		this.requestId = requestId;
	}
	
	/**
	 * The list of children found for the parent of the request.
	 * @return
	 */
	@XmlElementWrapper
	public List<LocalRoot> getChildren() {
		// Returns the stored list itself. The wrapper annotation groups the children under one XML
		// element.
		return children;
	}
	
	/**
	 * The list of children found for the parent of the request.
	 * @param children
	 */
	public void setChildren(List<LocalRoot> children) {
		this.children = children;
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
	
	/**
	 * Dispatched to ChildrenResponseWaiter.
	 */
	@Override
	public Class<ChildrenResponseWaiter> getHandlerClass() {
		return ChildrenResponseWaiter.class;
	}
	
}
