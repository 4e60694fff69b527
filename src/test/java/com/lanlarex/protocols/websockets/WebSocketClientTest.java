/*
 * Runs the same helpers and the console through WebSocketClient to show they work over an upgraded
 * web connection. It also checks replies whose frame lengths need the two-byte and eight-byte
 * forms. The last test checks that a refused upgrade makes both WebSocketClient classes fail to
 * connect; it uses its own socket, which answers every upgrade with 400.
 */
package com.lanlarex.protocols.websockets;

import static com.lanlarex.StandInDevice.HOST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.protocols.jmpprotocol.consolesession.ConsoleSession;
import com.lanlarex.protocols.jmpprotocol.helpers.DownloadFileHelper;
import com.lanlarex.protocols.jmpprotocol.helpers.FileListing;
import com.lanlarex.protocols.jmpprotocol.helpers.GetFileListingHelper;
import com.lanlarex.protocols.jmpprotocol.helpers.ReadFileHelper;
import com.lanlarex.protocols.jmpprotocol.helpers.UploadFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;

class WebSocketClientTest {

    @Test
    void runsTheJobsThroughTheUpgradedConnection() throws Exception {
        StandInDevice.get();
        // try-with-resources closes the client even when an assertion fails.
        try (WebSocketClient client = StandInDevice.loggedIn(new WebSocketClient(HOST))) {
            assertTrue(new GetFileListingHelper(client, "/").getFiles().stream().map(FileListing::getName).anyMatch("readme.txt"::equals));

            byte[] readme = Files.readAllBytes(StandInDevice.folder().resolve("readme.txt"));
            assertArrayEquals(readme, new ReadFileHelper(client, "/readme.txt").getContents());
            assertArrayEquals(readme, new DownloadFileHelper(client, "/readme.txt").getContents());

            byte[] upload = "written over WebSocket".getBytes();
            assertTrue(new UploadFile(client, new ByteArrayInputStream(upload), "/websocket.txt").putContents());
            assertArrayEquals(upload, Files.readAllBytes(StandInDevice.folder().resolve("websocket.txt")));

            ConsoleSession console = client.getConsoleSession();
            assertTrue(console.isLoggedIn());
            // The expected text is the echoed command line, a line end and the echo's output, with
            // no trailing line end or prompt.
            assertEquals("echo over WebSocket\r\nover WebSocket", console.exec("echo over WebSocket"));
        }
    }

    @Test
    void readsFramesWithSixteenAndSixtyFourBitLengths() throws Exception {
        // 70000 bytes in 60000-byte chunks give one reply too long for a two-byte frame length and
        // one that needs the two-byte form, so both longer length forms get read.
        byte[] bytes = new byte[70000];
        new Random(2).nextBytes(bytes);
        Files.write(StandInDevice.folder().resolve("large.bin"), bytes);
        try (WebSocketClient client = StandInDevice.loggedIn(new WebSocketClient(HOST))) {
            // 60000 bytes come as 80000 base64 characters, the remaining 10000 as 13336
            assertArrayEquals(bytes, new ReadFileHelper(client, "/large.bin").setChunkSize(60000).getContents());
        }
    }

    @Test
    void aRefusedUpgradeFailsTheConnect() throws Exception {
        // Backlog two and two accepts: one connection for each of the two WebSocketClient classes
        // tried below.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            Thread refuser = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        StringBuilder request = new StringBuilder();
                        // Reads the upgrade request one byte at a time, up to the blank line that
                        // ends its headers.
                        while (!request.toString().endsWith("\r\n\r\n")) {
                            request.append((char) in.read());
                        }
                        socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
                        // Waits for the client to close its end, so this socket stays open until
                        // the client is done with the 400 response.
                        in.read();
                    } catch (IOException ignored) {
                    }
                }
            });
            refuser.start();
            int port = server.getLocalPort();
            assertThrows(RuntimeException.class, () -> new WebSocketClient(HOST, port).connect());
            // The fully qualified name picks the other WebSocketClient class, in
            // com.lanlarex.websockets, which must fail the same way.
            assertThrows(RuntimeException.class, () -> new com.lanlarex.websockets.WebSocketClient(HOST, port).connect());
            // The 10-second limit keeps the test from hanging if a client never connected or never
            // closed.
            refuser.join(10000);
        }
    }
}
