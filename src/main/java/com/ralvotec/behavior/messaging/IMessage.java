package com.ralvotec.behavior.messaging;

/**
 * A message that travels over the {@link MessageBus}. Every message is a JAXB bean
 * ({@code @XmlRootElement}, a public no-arg constructor and bean accessors), so that it can be
 * written to the connection as XML and rebuilt on the other side.
 */
public interface IMessage {

    /**
     * The class of the handlers that receive this message. The bus delivers a received message to
     * every registered handler whose class is exactly this one.
     * @return the handler class
     */
    Class<? extends MessageHandler<?>> getHandlerClass();

}
