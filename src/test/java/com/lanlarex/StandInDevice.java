/*
 * Shared test fixture that lazily starts one DeviceStandIn on a temp copy of stubs/device/files,
 * and gives the tests helpers: polling a queue with a 10 s limit, sending a request and waiting
 * for its reply, waiting for a condition, recording a client's connection and authentication
 * events, and connecting then logging in. The device and folder are static, so within one JVM
 * every test class talks to the same device and sees files earlier tests made. folder() calls
 * get() itself, so either may come first.
 */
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
import java.util.EventObject;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;

import standin.DeviceStandIn;

/**
 * Starts the device stand-in from stubs/ once for all tests, on a copy of its served folder, and
 * records what a client reports.
 */
public final class StandInDevice {

    /**
     * Host every test connects to; the device is reached on this machine.
     */
    public static final String HOST = "localhost";

    /**
     * Created once by get() and kept for the rest of the JVM; get() being synchronized keeps two
     * test threads from starting two devices.
     */
    private static DeviceStandIn _device;
    private static Path _folder;

    private StandInDevice() {
    }

    public static synchronized DeviceStandIn get() throws Exception {
        if (null == _device) {
            // A fresh temp folder each run, so tests that write files (such as making folders)
            // change only this copy and never stubs/.
            _folder = Files.createTempDirectory("device");
            Path served = Path.of("stubs/device/files");
            try (Stream<Path> paths = Files.walk(served)) {
                // skip(1) drops the walk's root, whose relative path is empty; Files.walk gives a
                // folder before its contents, so each folder is copied (as an empty folder) before
                // the files inside it.
                for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
                    // Relativizing against served and resolving the result as a String rebases
                    // each path onto the temp folder, e.g. stubs/device/files/logs/boot.log
                    // becomes <temp>/logs/boot.log.
                    Files.copy(path, _folder.resolve(served.relativize(path).toString()));
                }
            }
            Properties settings = new Properties();
            settings.setProperty("folder", _folder.toString());
            // With both ports set to 0, tests read the real ports from getJsonPort and
            // getBinaryPort instead of assuming them.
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

    /**
     * Polls up to 10 s and turns a timeout into an AssertionError, so a lost message fails the
     * test instead of hanging it or passing null on.
     */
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
        // The reply callback hands the JSON to the test thread through this queue, and next blocks
        // until it arrives.
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        client.send(message, event -> replies.add(event.getJsonMessage()));
        JSONObject reply = next(replies);
        // Storing the reply lets the message's own getters, such as RegistryRead.getKeys or
        // FileMkdir.getResult, read it afterwards.
        message.setResponseJson(reply);
        return reply;
    }

    /**
     * Checks up to 100 times, 100 ms apart, about 10 s in all, then checks once more so a
     * condition that turned true during the last sleep still passes.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not so after 10 s");
        }
    }

    /**
     * Records what a client reports: the connection states in order ("connecting", "connected",
     * "closed"), the connection errors' messages, and the authentication events as they come.
     */
    public static class Events implements ConnectionListener, AuthenticationListener {
        /**
         * Listeners may add from another thread while the test reads, hence the copy-on-write
         * list; tests compare it whole against the expected order.
         */
        public final List<String> connection = new CopyOnWriteArrayList<>();
        /**
         * A queue so tests can block in next until an error message arrives.
         */
        public final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        /**
         * Failure and success events share one queue so their order is kept; next(Class) checks
         * the type of whichever came first.
         */
        private final BlockingQueue<EventObject> _authentication = new LinkedBlockingQueue<>();

        /**
         * Registers in the constructor, so an Events made before connect() misses no early event.
         */
        public Events(JniorConnection client) {
            client.addConnectionListener(this);
            client.addAuthenticationListener(this);
        }

        /**
         * Gives the next authentication event, which must be of the type.
         */
        public <T> T next(Class<T> type) throws InterruptedException {
            // type.cast throws ClassCastException if the next event is the other kind, e.g. a
            // failure where success was expected.
            return type.cast(StandInDevice.next(_authentication));
        }

        @Override
        public void onConnecting(ConnectionEvent connectionEvent) {
            connection.add("connecting");
        }

        @Override
        public void onConnected(ConnectionEvent connectionEvent) {
            connection.add("connected");
        }

        @Override
        public void onClosed(ConnectionEvent connectionEvent) {
            connection.add("closed");
        }

        @Override
        public void onError(ConnectionEvent connectionEvent, Exception e) {
            // Takes the cause's message when there is one, so a wrapped exception still yields the
            // inner text that tests match, such as "left bracket expected".
            errors.add((null == e.getCause() ? e : e.getCause()).getMessage());
        }

        @Override
        public void onAuthenticaionFailed(AuthenticationFailedEvent authenticationFailedEvent) {
            _authentication.add(authenticationFailedEvent);
        }

        @Override
        public void onAuthenticationSuccess(AuthenticationSuccessEvent authenticationSuccessEvent) {
            _authentication.add(authenticationSuccessEvent);
        }
    }

    /**
     * Connects the client and logs in with the default credentials, as the README's example does.
     */
    public static <T extends JmpProtocolClient> T loggedIn(T client) throws Exception {
        // Events is attached before connect so the success event can't go unseen; next blocks up
        // to 10 s for it and throws if a failure event comes first.
        Events events = new Events(client);
        client.setAttemptDefaultCredentials(true);
        client.connect();
        events.next(AuthenticationSuccessEvent.class);
        return client;
    }
}
