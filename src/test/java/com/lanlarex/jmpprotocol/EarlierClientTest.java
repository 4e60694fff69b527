package com.lanlarex.jmpprotocol;

import static com.lanlarex.StandInDevice.HOST;
import static com.lanlarex.StandInDevice.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.jmpprotocol.consolesession.ConsoleSession;
import com.lanlarex.jmpprotocol.consolesession.ConsoleSessionEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationFailedEvent;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationListener;
import com.lanlarex.jmpprotocol.events.JmpProtocolAuthenticationSuccessEvent;
import com.lanlarex.jmpprotocol.helpers.DownloadFileHelper;
import com.lanlarex.jmpprotocol.helpers.FileListing;
import com.lanlarex.jmpprotocol.helpers.GetFileListingHelper;
import com.lanlarex.jmpprotocol.helpers.ReadFileHelper;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;
import com.lanlarex.websockets.WebSocketClient;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EarlierClientTest {

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "websocket"})
    void logsInAndRunsTheConsoleListingReadAndDownload(String transport) throws Exception {
        int port = StandInDevice.get().getJsonPort();
        JmpProtocolClient client = "tcp".equals(transport) ? new JmpProtocolClient(HOST, port) : new WebSocketClient(HOST);
        BlockingQueue<JmpProtocolAuthenticationSuccessEvent> loggedIn = new LinkedBlockingQueue<>();
        client.getAuthenticationNotifier().addEventListener(new JmpProtocolAuthenticationListener() {
            @Override
            public void onAuthenticaionFailed(JmpProtocolAuthenticationFailedEvent authenticationFailedEvent) {
                try {
                    client.send(new LoginMessage("jnior", "jnior", authenticationFailedEvent.getNonce()));
                } catch (Exception ex) {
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

        ConsoleSession console = client.getConsoleSession();
        // the console logs in after getConsoleSession returns; its prompt listeners run last
        BlockingQueue<ConsoleSessionEvent> prompts = new LinkedBlockingQueue<>();
        console.addPromptListener(prompts::add);
        next(prompts);
        assertEquals("standin", console.getHostname());
        assertEquals("echo earlier\r\nearlier", console.exec("echo earlier"));

        FileListing readmeListing = new GetFileListingHelper(client, "/").getFiles().stream()
                .filter(file -> "readme.txt".equals(file.getName())).findFirst().orElseThrow();
        byte[] readme = Files.readAllBytes(StandInDevice.folder().resolve("readme.txt"));
        assertEquals(readme.length, readmeListing.getSize());
        assertArrayEquals(readme, new ReadFileHelper(client, "/readme.txt").getContents());
        assertArrayEquals(readme, DownloadFileHelper.create(client, "/readme.txt").getContents());
        client.close();
    }
}
