package com.ralvotec.behavior.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A small message bus over loopback TCP between the backup service and the console.
 *
 * <p>The service {@link #listen(int) listens} on 127.0.0.1 and takes any number of console
 * connections; the console {@link #connect(int, String) connects} to it and announces its client
 * name. Each message travels as a frame: its class name, then its JAXB XML (one
 * {@link JAXBContext} per message class, cached).</p>
 *
 * <p>A received message goes to every registered handler whose class is exactly the message's
 * {@link IMessage#getHandlerClass() handler class}, together with the {@link Conversation} it came
 * on. Each message is handled on a thread of the bus, off the connection's reader thread, so a slow
 * handler never holds up the replies that others wait for. Handlers may unregister themselves, or
 * others, while a message is being dispatched.</p>
 */
public class MessageBus {

    private static final Logger LOGGER = LogManager.getLogger(MessageBus.class);

    /**
     * Copy on write: a dispatch walks a snapshot, so handlers can be removed while it runs.
     */
    private final CopyOnWriteArrayList<MessageHandler<?>> handlers = new CopyOnWriteArrayList<>();
    private final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();
    /**
     * Daemon threads, so they never keep the console running after its window has closed.
     */
    private final ExecutorService dispatcher = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MessageBus Dispatcher");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The console's connection to the service; null on the service.
     */
    private volatile Conversation serviceConversation;

    /**
     * Service mode: accepts console connections on 127.0.0.1:port from now on. The listening
     * thread is not a daemon, so it keeps the service running.
     * @param port the service port
     * @throws IOException when the port cannot be bound
     */
    public void listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> accept(serverSocket), "MessageBus Listener");
        listener.start();
        LOGGER.info("Listening for connections on {}", serverSocket.getLocalSocketAddress());
    }

    /**
     * Console mode: connects to the service on the loopback address and announces the client
     * name. {@link #sendMessage(IMessage)} then sends to the service.
     * @param port the service port
     * @param clientName the name the service knows this client by
     * @throws IOException when the service cannot be reached
     */
    public void connect(int port, String clientName) throws IOException {
        Conversation conversation = new Conversation(this, new Socket(InetAddress.getLoopbackAddress(), port));
        conversation.announce(clientName);
        serviceConversation = conversation;
        startReader(conversation, false);
        LOGGER.info("Connected to the service on port {} as {}", port, clientName);
    }

    /**
     * Registers a handler. It takes effect at once, so a reply to a message sent right after is
     * not missed. Registering the same handler twice has no further effect.
     * @param handler the handler
     */
    public void registerHandler(MessageHandler<?> handler) {
        handlers.addIfAbsent(handler);
    }

    /**
     * Unregisters a handler; a handler that is not registered (any more) is ignored.
     * @param handler the handler
     */
    public void unregisterHandler(MessageHandler<?> handler) {
        handlers.remove(handler);
    }

    /**
     * Sends a message to the service (console mode).
     * @param message the message
     */
    public void sendMessage(IMessage message) {
        Conversation conversation = serviceConversation;
        if (conversation == null) {
            throw new IllegalStateException("The message bus is not connected to the service.");
        }
        conversation.send(message);
    }

    /**
     * Whether a client that announced this name has an open connection (service mode).
     * @param clientName the client's name
     * @return true while such a connection is open
     */
    public boolean isConnected(String clientName) {
        return conversations.stream().anyMatch(
                conversation -> conversation.isActive() && clientName.equals(conversation.getClientName()));
    }

    private void accept(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                startReader(new Conversation(this, serverSocket.accept()), true);
            } catch (IOException ex) {
                LOGGER.error("Could not accept a connection.", ex);
            }
        }
    }

    private void startReader(Conversation conversation, boolean readsClientName) {
        conversations.add(conversation);
        Thread reader = new Thread(() -> read(conversation, readsClientName), "MessageBus Reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Reads frames until the connection ends, and hands each one to the dispatcher.
     */
    private void read(Conversation conversation, boolean readsClientName) {
        try {
            if (readsClientName) {
                conversation.readClientName();
                LOGGER.info("Client connected: {}", conversation.getClientName());
            }
            while (true) {
                Conversation.Frame frame = conversation.readFrame();
                dispatcher.execute(() -> dispatch(conversation, frame));
            }
        } catch (EOFException ex) {
            LOGGER.info("Connection closed by the other side. Client: {}", conversation.getClientName());
        } catch (IOException ex) {
            if (conversation.isActive()) {
                LOGGER.warn("Connection lost. Client: {}", conversation.getClientName(), ex);
            }
        } finally {
            conversation.close();
            conversations.remove(conversation);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Conversation conversation, Conversation.Frame frame) {
        IMessage message;
        try {
            message = unmarshal(frame);
        } catch (ClassNotFoundException | ClassCastException | JAXBException ex) {
            LOGGER.error("Dropping a message that cannot be read: {}", frame.className, ex);
            return;
        }
        Class<?> handlerClass = message.getHandlerClass();
        boolean handled = false;
        for (MessageHandler<?> handler : handlers) {
            // The contains check skips a handler that an earlier one removed during this dispatch.
            if (handler.getClass() == handlerClass && handlers.contains(handler)) {
                handled = true;
                try {
                    ((MessageHandler<IMessage>) handler).handle(conversation, message);
                } catch (RuntimeException ex) {
                    LOGGER.error("{} failed to handle {}", handlerClass.getSimpleName(),
                            frame.className, ex);
                }
            }
        }
        if (!handled) {
            LOGGER.warn("No handler registered for {}", frame.className);
        }
    }

    private IMessage unmarshal(Conversation.Frame frame) throws ClassNotFoundException, JAXBException {
        Class<? extends IMessage> type = Class.forName(frame.className).asSubclass(IMessage.class);
        return contextOf(type).createUnmarshaller()
                .unmarshal(new StreamSource(new ByteArrayInputStream(frame.xml)), type).getValue();
    }

    /**
     * The message as XML.
     * @throws IllegalStateException when the message cannot be written as XML
     */
    byte[] marshal(IMessage message) {
        try {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            contextOf(message.getClass()).createMarshaller().marshal(message, xml);
            return xml.toByteArray();
        } catch (JAXBException ex) {
            throw new IllegalStateException("Could not write " + message.getClass().getName() + " as XML.", ex);
        }
    }

    private JAXBContext contextOf(Class<?> type) throws JAXBException {
        JAXBContext context = contexts.get(type);
        if (context == null) {
            // Two threads may build one at the same time; either result serves.
            context = JAXBContext.newInstance(type);
            contexts.put(type, context);
        }
        return context;
    }
}
