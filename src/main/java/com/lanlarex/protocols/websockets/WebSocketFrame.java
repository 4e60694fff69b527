/*
 * Reads one WebSocket frame from a data input stream. getFrame builds the frame and reads it at
 * once. It takes the FIN bit and opcode from the first byte, then the payload length from the
 * second byte and any extended length bytes, then the whole payload. Callers then ask whether the
 * frame is final or text and take its bytes.
 */
package com.lanlarex.protocols.websockets;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

class WebSocketFrame {

    static WebSocketFrame getFrame(final DataInputStream dataInputStream) throws IOException {
        WebSocketFrame webSocketFrame = new WebSocketFrame(dataInputStream);
        webSocketFrame.process();
        return webSocketFrame;
    }

    private boolean _isFin = false;
    private final DataInputStream _dataInputStream;
    private int _opCode;
    private byte[] _bytes;

    private WebSocketFrame(final DataInputStream dataInputStream) {
        _dataInputStream = dataInputStream;
    }

    public void process() throws IOException {
        int byte1 = _dataInputStream.readByte();
        _isFin = 1 == ((byte1 >> 7) & 1);
        _opCode = byte1 & 0xF;
        // mask bit and 7-bit payload length
        int byte2 = _dataInputStream.readByte();
        // The mask bit in the top bit is not examined, and the payload is used as read.
        long len = byte2 & 0x7F;
        if (len == 126) {
            len = _dataInputStream.readUnsignedShort();
        } else if (len == 127) {
            len = _dataInputStream.readLong();
        }
        // A 64-bit length with its top bit set reads as negative and is rejected here, along with
        // any length too large for a Java array.
        if (len < 0 || len > Integer.MAX_VALUE - 8) {
            throw new IOException("invalid frame length " + len);
        }
        // Reading in chunks of at most 4096 bytes lets the buffer grow with the data actually
        // received rather than with the declared length. readFully throws EOFException if the
        // stream ends early, and a zero length gives an empty payload.
        ByteArrayOutputStream payload = new ByteArrayOutputStream((int) Math.min(len, 4096));
        byte[] chunk = new byte[(int) Math.min(len, 4096)];
        long remaining = len;
        while (remaining > 0) {
            int count = (int) Math.min(remaining, chunk.length);
            _dataInputStream.readFully(chunk, 0, count);
            payload.write(chunk, 0, count);
            remaining -= count;
        }
        _bytes = payload.toByteArray();
    }

    public boolean isFin() {
        return _isFin;
    }

    public boolean isTextFrame() {
        return _opCode == 0x1;
    }

    public byte[] getBytes() {
        return _bytes;
    }

    int getLength() {
        return _bytes.length;
    }

}
