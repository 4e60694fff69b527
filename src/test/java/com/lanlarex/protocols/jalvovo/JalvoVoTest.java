/*
 * Tests the JalvoVo client on the DeviceStandIn's binary port. One test logs in, closes outputs 5
 * and 6, opens 5 again and polls the device's output bits after each step, while capturing
 * System.out to check that the login reply is printed as a hex dump. The other checks that a wrong
 * password makes the connection drop.
 */
package com.lanlarex.protocols.jalvovo;

import static com.lanlarex.StandInDevice.HOST;
import static com.lanlarex.StandInDevice.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.StandInDevice.Events;
import com.lanlarex.protocols.events.AuthenticationSuccessEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

class JalvoVoTest {

    @Test
    void logsInAndSwitchesOutputs() throws Exception {
        DeviceStandIn device = StandInDevice.get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush so every print reaches the buffer; the finally restores the real System.out
        // even if the test fails.
        System.setOut(new PrintStream(printed, true));
        try {
            JalvoVo jalvoVo = new JalvoVo(HOST, device.getBinaryPort());
            Events events = new Events(jalvoVo);
            jalvoVo.connect();
            jalvoVo.login("jnior", "jnior");
            events.next(AuthenticationSuccessEvent.class);
            jalvoVo.closeOutputs(new int[] {5, 6});
            // 0x30 masks bits 4 and 5, which are outputs 5 and 6 when outputs count from 1; after
            // output 5 opens, only 0x20 (output 6) stays set.
            waitFor(() -> 0x30 == (device.getOutputs() & 0x30));
            jalvoVo.openOutput(5);
            waitFor(() -> 0x20 == (device.getOutputs() & 0x30));
            jalvoVo.close();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("<-- 01 00 01 FF FF 7D"), "the login reply is printed as a hex dump");
    }

    @Test
    void aWrongLoginClosesTheConnection() throws Exception {
        JalvoVo jalvoVo = new JalvoVo(HOST, StandInDevice.get().getBinaryPort());
        jalvoVo.connect();
        jalvoVo.login("jnior", "wrong");
        waitFor(() -> !jalvoVo.isConnected());
    }
}
