/*
 * Tests JmpProtocolClient against the DeviceStandIn and against bare sockets that play the device.
 * It covers login with the default credentials and the order of connection events, answering a
 * failure nonce by hand, that a separate JVM ends after close, controlling outputs as seen in
 * Monitor messages, reading registry keys and making folders, carrying on after a message that
 * lacks a field, and malformed frames reported as connection errors and a closed connection.
 */
package com.lanlarex.protocols.jmpprotocol;

import static com.lanlarex.StandInDevice.HOST;
import static com.lanlarex.StandInDevice.next;
import static com.lanlarex.StandInDevice.request;
import static com.lanlarex.StandInDevice.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.StandInDevice.Events;
import com.lanlarex.protocols.events.AuthenticationFailedEvent;
import com.lanlarex.protocols.events.AuthenticationSuccessEvent;
import com.lanlarex.protocols.jmpprotocol.messages.BlockSet;
import com.lanlarex.protocols.jmpprotocol.messages.CloseOutput;
import com.lanlarex.protocols.jmpprotocol.messages.FileMkdir;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;
import com.lanlarex.protocols.jmpprotocol.messages.RegistryRead;
import com.lanlarex.protocols.jmpprotocol.messages.ToggleOutput;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JmpProtocolClientTest {

    @Test
    void connectsAndLogsInWithTheDefaultCredentials() throws Exception {
        JmpProtocolClient client = new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort());
        Events events = new Events(client);
        // Without it the first authentication event is a failure carrying a nonce, as the next
        // test shows.
        client.setAttemptDefaultCredentials(true);
        client.connect();
        AuthenticationSuccessEvent success = events.next(AuthenticationSuccessEvent.class);
        assertTrue(success.isAdministrator() && success.canControl());
        assertTrue(client.isLoggedIn());
        client.close();
        // The list is read right after close() with no wait, so close() must have delivered
        // onClosed by the time it returns.
        assertEquals(List.of("connecting", "connected", "closed"), events.connection);
    }

    @Test
    void answersTheFailureNonceAndGetsANewNonceForAWrongPassword() throws Exception {
        JmpProtocolClient client = new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort());
        Events events = new Events(client);
        client.connect();
        // The first failure event arrives on connect without any login sent and carries the nonce
        // to answer.
        String nonce = events.next(AuthenticationFailedEvent.class).getNonce();
        client.send(new LoginMessage("jnior", "wrong", nonce));
        String newNonce = events.next(AuthenticationFailedEvent.class).getNonce();
        // Each failed login must bring a fresh nonce, and the correct login below uses that new
        // one.
        assertNotEquals(nonce, newNonce);
        assertFalse(client.isLoggedIn());
        client.send(new LoginMessage("jnior", "jnior", newNonce));
        events.next(AuthenticationSuccessEvent.class);
        assertTrue(client.isLoggedIn());
        client.close();
    }

    /**
     * Connects, closes and returns from main: the program must end by itself.
     */
    public static class ConnectAndClose {
        /**
         * Runs in its own JVM: if the client left a non-daemon thread running, main would return
         * but the process would not exit.
         */
        public static void main(String[] args) throws Exception {
            JmpProtocolClient client = new JmpProtocolClient(HOST, Integer.parseInt(args[0]));
            client.connect();
            // Gives the connection time to open before close.
            Thread.sleep(200);
            client.close();
        }
    }

    @Test
    void theCallersProgramEndsAfterClose() throws Exception {
        // Same java binary and class path as the test, so ConnectAndClose and the library load as
        // they do here.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                ConnectAndClose.class.getName(), String.valueOf(StandInDevice.get().getJsonPort()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        // 20 s leaves room for JVM start-up; destroyForcibly then kills the process if it hung, so
        // a failing run leaves nothing running.
        boolean ended = program.waitFor(20, TimeUnit.SECONDS);
        program.destroyForcibly();
        assertTrue(ended, "the program did not end after close()");
        assertEquals(0, program.exitValue());
    }

    @Test
    void controlsOutputsAndGetsTheirStatesBack() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        client.addMessageListener(event -> {
            if ("Monitor".equals(event.getJsonMessage().getString("Message"))) {
                states.add(event.getJsonMessage().getJSONObject("Outputs").getInt("States"));
            }
        });
        // The expected states read the first argument as a mask of outputs set to the second: from
        // 0x02, BlockSet(0xF0, 0xA0) gives (0x02 & ~0xF0) | 0xA0 = 0xA2, leaving output 2 as it
        // was.
        client.send(new BlockSet(0xFF, 0x00));
        assertEquals(0x00, next(states));
        client.send(new ToggleOutput(2));
        // Output 2 is bit 1 (0x02), so outputs are numbered from 1.
        assertEquals(0x02, next(states));
        client.send(new BlockSet(0xF0, 0xA0));
        assertEquals(0xA2, next(states));
        // A 300 ms pulse yields two Monitor messages: 0xA3 when output 1 closes, then 0xA2 when it
        // reopens.
        client.send(new CloseOutput(1).setPulseDuration(300));
        assertEquals(0xA3, next(states));
        assertEquals(0xA2, next(states), "output 1 opens again after the pulse");
        client.close();
    }

    @Test
    void readsRegistryKeysAndMakesFolders() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        RegistryRead registryRead = new RegistryRead("$SerialNumber");
        request(client, registryRead);
        assertEquals("10000001", registryRead.getKeys().get("$SerialNumber"));
        RegistryRead missing = new RegistryRead("No/Such/Key");
        request(client, missing);
        // A key the device lacks gives an empty map.
        assertTrue(missing.getKeys().isEmpty());

        FileMkdir mkdir = new FileMkdir("/made");
        request(client, mkdir);
        assertTrue(mkdir.getResult());
        // The folder is made in the shared temp copy, so within one JVM this check can pass only
        // once; the second request shows that an existing folder gives false.
        assertTrue(Files.isDirectory(StandInDevice.folder().resolve("made")));
        FileMkdir again = new FileMkdir("/made");
        request(client, again);
        assertFalse(again.getResult(), "an existing folder can't be made again");
        client.close();
    }

    @Test
    void goesOnHandlingMessagesAfterOneThatLacksAField() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            JmpProtocolClient client = new JmpProtocolClient(HOST, device.getLocalPort());
            Events events = new Events(client);
            client.connect();
            try (Socket socket = device.accept()) {
                OutputStream out = socket.getOutputStream();
                // The first message is an Error with no Nonce field and the second an
                // Authenticated message; the client must report the first as a connection error
                // naming Nonce and still handle the second.
                for (String message : new String[] {"{\"Message\":\"Error\",\"Text\":\"401 Unauthorized\"}",
                        "{\"Message\":\"Authenticated\",\"Administrator\":true,\"Control\":true}"}) {
                    // String.length equals the byte count here because both messages are ASCII.
                    out.write(String.format("[%d,%s]", message.length(), message).getBytes());
                }
                out.flush();
                assertTrue(next(events.errors).contains("Nonce"));
                events.next(AuthenticationSuccessEvent.class);
                assertTrue(client.isLoggedIn());
            }
            client.close();
        }
    }

    /**
     * Each frame breaks the framing at a different point, paired with the error text expected: no
     * opening bracket, an x after the length 12 where a comma is due, a length of 99999999999 that
     * is beyond int's 2147483647, and an x where ']' should follow the 2-char message {}.
     */
    @ParameterizedTest
    @CsvSource({
        "'x', left bracket expected",
        "'[12x', command expected",
        "'[99999999999,', message length out of range",
        "'[2,{}x', right bracket expected"})
    void reportsMalformedFramesAsConnectionErrors(String frame, String error) throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            JmpProtocolClient client = new JmpProtocolClient(HOST, device.getLocalPort());
            Events events = new Events(client);
            client.connect();
            try (Socket socket = device.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write(frame.getBytes());
                out.flush();
                assertEquals(error, next(events.errors));
                // A malformed frame must also close the connection, not only report an error.
                waitFor(() -> events.connection.contains("closed"));
            }
        }
    }
}
