package com.lanlarex;

import com.lanlarex.protocols.JniorConnection;
import com.lanlarex.protocols.events.AuthenticationFailedEvent;
import com.lanlarex.protocols.events.AuthenticationListener;
import com.lanlarex.protocols.events.AuthenticationSuccessEvent;
import com.lanlarex.protocols.events.ConnectionEvent;
import com.lanlarex.protocols.events.ConnectionListener;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.JniorMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;

import standin.DeviceStandIn;

/**
 * Starts the device stand-in from stubs/ once for all tests, on a copy of its served folder, and
 * records what a client reports.
 */
public final class StandInDevice {

    public static final String HOST = "localhost";

    private static DeviceStandIn _device;
    private static Path _folder;

    private StandInDevice() {
    }

    public static synchronized DeviceStandIn get() throws Exception {
        if (null == _device) {
            _folder = Files.createTempDirectory("device");
            Path served = Path.of("stubs/device/files");
            try (Stream<Path> paths = Files.walk(served)) {
                for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
                    Files.copy(path, _folder.resolve(served.relativize(path).toString()));
                }
            }
            Properties settings = new Properties();
            settings.setProperty("folder", _folder.toString());
            settings.setProperty("json.port", "0");
            settings.setProperty("binary.port", "0");
            _device = new DeviceStandIn(settings);
        }
        return _device;
    }

    /**
     * The device's served folder.
     */
    public static Path folder() throws Exception {
        get();
        return _folder;
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        if (null == item) {
            throw new AssertionError("nothing arrived in 10 s");
        }
        return item;
    }

    /**
     * Sends the request as a caller does, stores the reply in it and gives the reply.
     */
    public static JSONObject request(JmpProtocolClient client, JniorMessage message) throws Exception {
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        client.send(message, event -> replies.add(event.getJsonMessage()));
        JSONObject reply = next(replies);
        message.setResponseJson(reply);
        return reply;
    }

    /**
     * Records a client's connection and authentication events as they come: "connecting",
     * "connected", "closed", "error: message", the failure's nonce and the success event.
     */
    public static class Events implements ConnectionListener, AuthenticationListener {
        public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public Events(JniorConnection client) {
            client.addConnectionListener(this);
            client.addAuthenticationListener(this);
        }

        public <T> T next(Class<T> type) throws InterruptedException {
            while (true) {
                Object event = StandInDevice.next(events);
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
        }

        @Override
        public void onConnecting(ConnectionEvent connectionEvent) {
            events.add("connecting");
        }

        @Override
        public void onConnected(ConnectionEvent connectionEvent) {
            events.add("connected");
        }

        @Override
        public void onClosed(ConnectionEvent connectionEvent) {
            events.add("closed");
        }

        @Override
        public void onError(ConnectionEvent connectionEvent, Exception e) {
            events.add("error: " + (null == e.getCause() ? e : e.getCause()).getMessage());
        }

        @Override
        public void onAuthenticaionFailed(AuthenticationFailedEvent authenticationFailedEvent) {
            events.add(authenticationFailedEvent);
        }

        @Override
        public void onAuthenticationSuccess(AuthenticationSuccessEvent authenticationSuccessEvent) {
            events.add(authenticationSuccessEvent);
        }
    }

    /**
     * Connects the client and logs in with the default credentials, as the README's example does.
     */
    public static <T extends JmpProtocolClient> T loggedIn(T client) throws Exception {
        Events events = new Events(client);
        client.setAttemptDefaultCredentials(true);
        client.connect();
        events.next(AuthenticationSuccessEvent.class);
        return client;
    }
}
