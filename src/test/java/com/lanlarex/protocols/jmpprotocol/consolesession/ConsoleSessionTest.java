/*
 * Tests ConsoleSession: logging in with the client's credentials and running commands, staying
 * logged out with wrong credentials and then logging in on reopen, that a throwing message
 * listener still lets exec return, and that getConsoleSession fails when the device closes the
 * console or the socket. The last two tests use no device: they call onMessage directly on a
 * client built for port 1 and never connected, to check that the password answer is not printed
 * and that the prompt is found at the end of output split across messages.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

import static com.lanlarex.StandInDevice.HOST;
import static com.lanlarex.StandInDevice.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConsoleSessionTest {

    @Test
    void logsInFromTheCredentialsAndRunsCommands() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        // isLoggedIn is asserted straight away, so getConsoleSession returns only after the
        // console has logged in with the client's credentials.
        ConsoleSession console = client.getConsoleSession();
        assertTrue(console.isLoggedIn());
        assertEquals("standin", console.getHostname());
        BlockingQueue<ConsoleSessionEvent> prompts = new LinkedBlockingQueue<>();
        List<String> messages = new CopyOnWriteArrayList<>();
        console.addPromptListener(prompts::add);
        console.addMessageListener(event -> messages.add(event.getMessage()));

        assertEquals("echo hello\r\nhello", console.exec("echo hello"));
        // The file's lines come back joined by CRLF after the echoed command line, without the
        // trailing prompt.
        assertEquals("cat /logs/boot.log\r\nboot: outputs 1-8 open\r\nboot: console ready", console.exec("cat /logs/boot.log"));
        // exec is woken before the prompt listeners run
        assertEquals(console, next(prompts).getConsoleSession());
        // Two commands give two prompts; the message listener likewise saw one message per
        // command, the second ending with the prompt.
        assertEquals(console, next(prompts).getConsoleSession());
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).endsWith("\r\nstandin /> "));
        console.close();
        client.close();
    }

    @Test
    void wrongConsoleCredentialsLeaveItLoggedOut() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        // Set after the client has logged in, so only the console login uses the wrong password.
        client.setCredentials("jnior", "wrong");
        ConsoleSession console = client.getConsoleSession();
        // Straight after getConsoleSession returns, the session is logged out and has no hostname.
        assertFalse(console.isLoggedIn());
        assertEquals(null, console.getHostname());

        // the device closed the console, so opening it again logs in anew
        BlockingQueue<ConsoleSessionEvent> prompts = new LinkedBlockingQueue<>();
        console.addPromptListener(prompts::add);
        // New credentials on the session itself, used when open logs in again.
        console.setCredentials("jnior", "jnior");
        console.open();
        next(prompts);
        assertEquals("echo again\r\nagain", console.exec("echo again"));
        client.close();
    }

    @Test
    void aFailureWhileHandlingOutputWakesExec() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        ConsoleSession console = client.getConsoleSession();
        // A listener that throws on every console message; exec must still wake when the command's
        // output ends.
        console.addMessageListener(event -> {
            throw new IllegalStateException("listener failed");
        });
        long start = System.currentTimeMillis();
        // The 30 s timeout is asserted against a 10 s limit, so returning only by timeout fails
        // the test.
        console.exec("echo hello", 30000);
        assertTrue(System.currentTimeMillis() - start < 10000, "exec waited out its timeout");
        client.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void openFailsWhenTheDeviceClosesTheConsoleOrTheConnection(boolean dropConnection) throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            JmpProtocolClient client = new JmpProtocolClient(HOST, device.getLocalPort());
            client.connect();
            try (Socket socket = device.accept()) {
                // Plays the device: reads until the client's Console Open request shows, then
                // either drops the socket or answers with a Console Response whose Status is
                // Closed.
                new Thread(() -> {
                    try {
                        InputStream in = socket.getInputStream();
                        StringBuilder received = new StringBuilder();
                        while (!received.toString().contains("Console Open")) {
                            received.append((char) in.read());
                        }
                        if (dropConnection) {
                            socket.close();
                        } else {
                            String closed = "{\"Message\":\"Console Response\",\"Status\":\"Closed\"}";
                            socket.getOutputStream().write(String.format("[%d,%s]", closed.length(), closed).getBytes());
                        }
                    } catch (IOException ignored) {
                    }
                }).start();
                // In both cases getConsoleSession must throw instead of waiting for a login that
                // can't come.
                assertThrows(RuntimeException.class, client::getConsoleSession);
            }
            client.close();
        }
    }

    @Test
    void doesNotPrintThePasswordItAnswers() {
        // Port 1 is never connected; the test only calls onMessage, so no network is used.
        JmpProtocolClient client = new JmpProtocolClient(HOST, 1);
        ConsoleSession console = new ConsoleSession(client);
        console.setCredentials("jnior", "pass-word-42");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Established followed by a password prompt makes the session answer with a Console
            // Stdin message, which is printed; the password must not appear in the printed text.
            console.onMessage(new JmpProtocolMessageReceivedEvent(client, new JSONObject().put("Message", "Console Response").put("Status", "Established")));
            console.onMessage(new JmpProtocolMessageReceivedEvent(client, new JSONObject().put("Message", "Console Stdout").put("Data", "\r\nhost password: ")));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Console Stdin"), "the prompt was answered");
        assertFalse(printed.toString().contains("pass-word-42"));
    }

    @Test
    void findsThePromptAtTheEndOfTheCollectedOutput() {
        JmpProtocolClient client = new JmpProtocolClient(HOST, 1);
        ConsoleSession console = new ConsoleSession(client);
        AtomicInteger prompts = new AtomicInteger();
        console.addPromptListener(event -> prompts.incrementAndGet());
        // The first chunk has "> " mid-text, so no prompt fires; the second ends partway through
        // the prompt line; the third completes it, so one prompt fires, and the hostname is the
        // text before " /flash/www> " on that last line.
        for (String data : new String[] {"a /b> c\r\n", "ls\r\nfile\r\nmy-host", " /flash/www> "}) {
            console.onMessage(new JmpProtocolMessageReceivedEvent(client, new JSONObject().put("Message", "Console Stdout").put("Data", data)));
            assertEquals(data.endsWith("> ") ? 1 : 0, prompts.get(), data);
        }
        assertEquals("my-host", console.getHostname());
        // Finding a prompt alone marks the session as logged in, with no Established message sent.
        assertTrue(console.isLoggedIn());
    }
}
