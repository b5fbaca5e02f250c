package com.ralvotec.behavior.messaging;

/**
 * Receives the messages that name its class as their handler class. A handler is registered on
 * the {@link MessageBus} and stays registered until it is unregistered, by the bus or through the
 * conversation it is handed.
 *
 * @param <T> the type of message handled
 */
public interface MessageHandler<T extends IMessage> {

    /**
     * Handles one received message. Called on a thread of the bus, never on the connection's
     * reader thread, so a handler may block or reply later.
     * @param conversation the connection the message came on; replies are sent on it
     * @param message the received message
     */
    void handle(Conversation conversation, T message);

}
