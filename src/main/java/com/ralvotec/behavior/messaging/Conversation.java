package com.ralvotec.behavior.messaging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One connection of the {@link MessageBus}: the console's connection to the service, or on the
 * service one connected console. A handler receives the conversation its message came on and
 * replies through it, also later and from other threads, for as long as the connection is open.
 *
 * <p>On the wire every message is one frame: the message's class name, then the length and the
 * bytes of its JAXB XML. A console opens the connection by announcing its client name.</p>
 */
public class Conversation {

    private static final Logger LOGGER = LogManager.getLogger(Conversation.class);

    private final MessageBus bus;
    private final Socket socket;
    private final DataInputStream input;
    /**
     * Also the lock that keeps the frames of concurrent senders apart.
     */
    private final DataOutputStream output;
    /**
     * The name the peer announced; null for the console's connection to the service.
     */
    private volatile String clientName;

    Conversation(MessageBus bus, Socket socket) throws IOException {
        this.bus = bus;
        this.socket = socket;
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Sends a message to the peer of this connection. A connection that fails is closed, and the
     * message is lost.
     * @param message the message to send
     */
    public void send(IMessage message) {
        // Marshalled before the lock is taken; a message that cannot be written as XML throws
        // here and nothing reaches the connection.
        byte[] xml = bus.marshal(message);
        try {
            synchronized (output) {
                output.writeUTF(message.getClass().getName());
                output.writeInt(xml.length);
                output.write(xml);
                output.flush();
            }
        } catch (IOException ex) {
            LOGGER.error("Could not send {}; closing the connection.", message.getClass().getSimpleName(), ex);
            close();
        }
    }

    /**
     * Unregisters a handler from the bus. Safe to call from inside the handler's own
     * {@code handle}, and for a handler that is already unregistered.
     * @param handler the handler to remove
     */
    public void removeHandler(MessageHandler<?> handler) {
        bus.unregisterHandler(handler);
    }

    /**
     * Whether the connection is still open. It stays true after a message has been handled, until
     * the peer goes away.
     * @return true while the connection is open
     */
    public boolean isActive() {
        return !socket.isClosed();
    }

    String getClientName() {
        return clientName;
    }

    /**
     * Tells the peer who is connecting; the first thing written on a console's connection.
     */
    void announce(String name) throws IOException {
        synchronized (output) {
            output.writeUTF(name);
            output.flush();
        }
    }

    /**
     * Reads the name a connecting console announces.
     */
    void readClientName() throws IOException {
        clientName = input.readUTF();
    }

    /**
     * Reads one frame. Blocks until it has fully arrived.
     * @return the message's class name and its XML
     */
    Frame readFrame() throws IOException {
        String className = input.readUTF();
        byte[] xml = new byte[input.readInt()];
        input.readFully(xml);
        return new Frame(className, xml);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            LOGGER.debug("Could not close the connection cleanly.", ex);
        }
    }

    /**
     * A received frame, not yet turned back into a message.
     */
    static final class Frame {

        final String className;
        final byte[] xml;

        Frame(String className, byte[] xml) {
            this.className = className;
            this.xml = xml;
        }
    }
}
