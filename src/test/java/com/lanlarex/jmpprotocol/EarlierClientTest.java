/*
 * Tests the com.lanlarex.jmpprotocol client both against the DeviceStandIn and against a bare
 * socket that plays the device. The parameterized test runs over TCP and over WebSocket: it logs
 * in by answering the failure nonce itself, then checks a registry read with non-ASCII text, the
 * console session including closing and reopening it, a file listing under a Chinese default
 * locale, and a file read and a download compared with the bytes on disk. The second test writes
 * 200 framed messages in one burst, checks that they arrive in order, and then checks that closing
 * the socket ends the connection.
 */
package com.lanlarex.jmpprotocol;

import static com.lanlarex.StandInDevice.HOST;
import static com.lanlarex.StandInDevice.next;
import static com.lanlarex.StandInDevice.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.jmpprotocol.consolesession.ConsoleSession;
import com.lanlarex.jmpprotocol.consolesession.ConsoleSessionEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationFailedEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationListener;
import com.lanlarex.jmpprotocol.events.JmpConnectionEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationSuccessEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolConnectionListener;
import com.lanlarex.jmpprotocol.helpers.DownloadFileHelper;
import com.lanlarex.jmpprotocol.helpers.FileListing;
import com.lanlarex.jmpprotocol.helpers.GetFileListingHelper;
import com.lanlarex.jmpprotocol.helpers.ReadFileHelper;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;
import com.lanlarex.protocols.jmpprotocol.messages.RegistryRead;
import com.lanlarex.websockets.WebSocketClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EarlierClientTest {

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "websocket"})
    void logsInAndRunsTheConsoleListingReadAndDownload(String transport) throws Exception {
        // Starts the fixture either way; the port is used only by the TCP client, as the WebSocket
        // client is given just the host.
        int port = StandInDevice.get().getJsonPort();
        JmpProtocolClient client = "tcp".equals(transport) ? new JmpProtocolClient(HOST, port) : new WebSocketClient(HOST);
        BlockingQueue<JmpProtocolAuthenticationSuccessEvent> loggedIn = new LinkedBlockingQueue<>();
        client.getAuthenticationNotifier().addEventListener(new JmpProtocolAuthenticationListener() {
            @Override
            public void onAuthenticaionFailed(JmpProtocolAuthenticationFailedEvent authenticationFailedEvent) {
                try {
                    // Logs in by answering with the nonce from the failed event; nothing else in
                    // this test sends credentials.
                    client.send(new LoginMessage("jnior", "jnior", authenticationFailedEvent.getNonce()));
                } catch (Exception ex) {
                    // Listener methods can't throw checked exceptions, so the one from send is
                    // wrapped.
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void onAuthenticationSuccess(JmpProtocolAuthenticationSuccessEvent authenticationSuccessEvent) {
                loggedIn.add(authenticationSuccessEvent);
            }
        });
        client.connect();
        assertTrue(next(loggedIn).isAdministrator());
        assertTrue(client.isLoggedIn());
        // a message's length counts its bytes
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        // "Grüße" is 5 chars but 7 UTF-8 bytes (ü and ß take 2 each), so a frame length counted in
        // chars would disagree with the device and no reply would be parsed.
        client.send(new RegistryRead("Grüße"), event -> replies.add(event.getJsonMessage()));
        assertEquals("Registry Read Response", next(replies).getString("Message"));

        ConsoleSession console = client.getConsoleSession();
        // the console logs in after getConsoleSession returns; its prompt listeners run last
        BlockingQueue<ConsoleSessionEvent> prompts = new LinkedBlockingQueue<>();
        console.addPromptListener(prompts::add);
        // Waits for the login prompt before the hostname is read or a command is run.
        next(prompts);
        assertEquals("standin", console.getHostname());
        // exec gives the echoed command line, CRLF, then the command's output, with the trailing
        // prompt left out.
        assertEquals("echo earlier\r\nearlier", console.exec("echo earlier"));
        // once the device has closed the console, it opens and logs in again
        BlockingQueue<String> consoleStatus = new LinkedBlockingQueue<>();
        // Collects the Status of each Console Response so the test can wait for the device's
        // Closed before reopening.
        client.getMessageNotifier().addEventListener(event -> {
            if ("Console Response".equals(event.getJsonMessage().getString("Message"))) {
                consoleStatus.add(event.getJsonMessage().getString("Status"));
            }
        });
        console.close();
        assertEquals("Closed", next(consoleStatus));
        // Clearing drops old prompts, so next below waits for the prompt of the new login.
        prompts.clear();
        console.open();
        next(prompts);
        assertEquals("echo again\r\nagain", console.exec("echo again"));

        // Read before listing so the expected timestamp comes from the served copy of the file.
        FileTime modified = Files.getLastModifiedTime(StandInDevice.folder().resolve("readme.txt"));
        Locale locale = Locale.getDefault();
        // With a Chinese default locale, parsing the listing's dates with the default locale would
        // not match English month names; the finally puts the locale back for other tests.
        Locale.setDefault(Locale.CHINESE);
        FileListing readmeListing;
        try {
            readmeListing = new GetFileListingHelper(client, "/").getFiles().stream()
                    .filter(file -> "readme.txt".equals(file.getName())).findFirst().orElseThrow();
        } finally {
            Locale.setDefault(locale);
        }
        // Listing times carry whole minutes only, so the file time is cut down to its minute:
        // 12:34:56.789 becomes 12:34:00.000, i.e. millis / 60000 * 60000.
        assertEquals(modified.toMillis() / 60_000 * 60_000, readmeListing.getTimestamp(), "the device's English dates are read");
        byte[] readme = Files.readAllBytes(StandInDevice.folder().resolve("readme.txt"));
        assertEquals(readme.length, readmeListing.getSize());
        assertArrayEquals(readme, new ReadFileHelper(client, "/readme.txt").getContents());
        // Both read paths must give the bytes that are on disk.
        assertArrayEquals(readme, DownloadFileHelper.create(client, "/readme.txt").getContents());
        client.close();
    }

    @Test
    void handlesMessagesInOrderAndClosesWhenTheDeviceDoes() throws Exception {
        // Port picked by the system on loopback; this socket plays the device, so the test decides
        // every byte the client receives.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            JmpProtocolClient client = new JmpProtocolClient(HOST, device.getLocalPort());
            List<Integer> received = new CopyOnWriteArrayList<>();
            // Records each message's Data number in arrival order; the notifier may call from
            // another thread, hence the copy-on-write list.
            client.getMessageNotifier().addEventListener(event -> received.add(event.getJsonMessage().getInt("Data")));
            BlockingQueue<JmpConnectionEvent> closed = new LinkedBlockingQueue<>();
            client.getConnectionNotifier().addEventListener(new JmpProtocolConnectionListener() {
                @Override
                public void onConnecting(JmpConnectionEvent connectionEvent) {
                }

                @Override
                public void onConnected(JmpConnectionEvent connectionEvent) {
                }

                @Override
                public void onClosed(JmpConnectionEvent connectionEvent) {
                    closed.add(connectionEvent);
                }
            });
            client.connect();
            try (Socket socket = device.accept()) {
                StringBuilder messages = new StringBuilder();
                for (int i = 0; i < 200; i++) {
                    // Frames are [length,json] with String.length as the length, which equals the
                    // byte count because the text is ASCII; for i = 7 the message is 37 chars,
                    // giving "[37,{...}]".
                    String message = "{\"Message\":\"Console Stdout\",\"Data\":" + i + "}";
                    messages.append(String.format("[%d,%s]", message.length(), message));
                }
                // All 200 frames go out in one write, so the client may read them in chunks that
                // split or join frames, and must still cut them apart in order.
                socket.getOutputStream().write(messages.toString().getBytes());
                waitFor(() -> 200 == received.size());
                assertEquals(IntStream.range(0, 200).boxed().collect(Collectors.toList()), received);
            }
            // Leaving the try closes the accepted socket; the client must then report onClosed,
            // which next waits up to 10 s for.
            next(closed);
        }
    }
}
