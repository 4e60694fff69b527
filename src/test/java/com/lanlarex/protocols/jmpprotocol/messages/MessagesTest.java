/*
 * Checks the JSON that the message classes build, and how FileMkdir reads a response, with no
 * connection involved.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void loginMessageCarriesOnlyTheDigestOfUserNonceAndPassword() {
        // The whole text is compared, so the message may hold only the Auth-Digest field: the user
        // name and a digest joined by a colon, with no password.
        assertEquals("{\"Auth-Digest\":\"jnior:9E90F2F2430B79351EFF1B852F6D0154\"}",
                new LoginMessage("jnior", "jnior", "0123abcd").toString());
    }

    @Test
    void resultIsTrueUnlessTheResponseSaysOtherwise() {
        FileMkdir mkdir = new FileMkdir("/folder");
        assertTrue(mkdir.getResult(), "no response yet");
        mkdir.setResponseJson(new JSONObject());
        assertTrue(mkdir.getResult(), "no Result in the response");
        mkdir.setResponseJson(new JSONObject().put("Result", "succeed"));
        assertTrue(mkdir.getResult());
        mkdir.setResponseJson(new JSONObject().put("Result", "Fail"));
        assertFalse(mkdir.getResult());
    }

    @Test
    void fileWriteSendsOnlyTheBytesReadAndTheirSize() {
        byte[] buffer = {1, 2, 3, 4, 5};
        // Counts 1 to 3 give Base64 padding of two, one and no characters. The buffer holds five
        // bytes, so any bytes past count leaking into Size or Data would show.
        for (int count = 1; count <= 3; count++) {
            JSONObject write = new JSONObject(new FileWrite("/f.bin", buffer, count).toString());
            assertEquals(count, write.getInt("Size"), "base64 padding of " + (3 - count) % 3);
            byte[] sent = Base64.getDecoder().decode(write.getString("Data"));
            assertArrayEquals(Arrays.copyOf(buffer, count), sent);
        }
    }
}
