package com.lanlarex.protocols.jmpprotocol.consolesession;

import static com.lanlarex.StandInDevice.HOST;
import static com.lanlarex.StandInDevice.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConsoleSessionTest {

    @Test
    void logsInFromTheCredentialsAndRunsCommands() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        ConsoleSession console = client.getConsoleSession();
        assertTrue(console.isLoggedIn());
        assertEquals("standin", console.getHostname());
        BlockingQueue<ConsoleSessionEvent> prompts = new LinkedBlockingQueue<>();
        List<String> messages = new CopyOnWriteArrayList<>();
        console.addPromptListener(prompts::add);
        console.addMessageListener(event -> messages.add(event.getMessage()));

        assertEquals("echo hello\r\nhello", console.exec("echo hello"));
        assertEquals("cat /logs/boot.log\r\nboot: outputs 1-8 open\r\nboot: console ready", console.exec("cat /logs/boot.log"));
        // exec is woken before the prompt listeners run
        assertEquals(console, next(prompts).getConsoleSession());
        assertEquals(console, next(prompts).getConsoleSession());
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).endsWith("\r\nstandin /> "));
        console.close();
        client.close();
    }

    @Test
    void wrongConsoleCredentialsLeaveItLoggedOut() throws Exception {
        JmpProtocolClient client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
        client.setCredentials("jnior", "wrong");
        ConsoleSession console = client.getConsoleSession();
        assertFalse(console.isLoggedIn());
        assertEquals(null, console.getHostname());
        client.close();
    }

    @Test
    void findsThePromptAtTheEndOfTheCollectedOutput() {
        JmpProtocolClient client = new JmpProtocolClient(HOST, 1);
        ConsoleSession console = new ConsoleSession(client);
        AtomicInteger prompts = new AtomicInteger();
        console.addPromptListener(event -> prompts.incrementAndGet());
        for (String data : new String[] {"a /b> c\r\n", "ls\r\nfile\r\nmy-host", " /flash/www> "}) {
            console.onMessage(new JmpProtocolMessageReceivedEvent(client, new JSONObject().put("Message", "Console Stdout").put("Data", data)));
            assertEquals(data.endsWith("> ") ? 1 : 0, prompts.get(), data);
        }
        assertEquals("my-host", console.getHostname());
        assertTrue(console.isLoggedIn());
    }
}
