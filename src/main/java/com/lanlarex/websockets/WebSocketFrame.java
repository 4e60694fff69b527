/*
 * Reads one WebSocket frame from a data input stream. getFrame binds a new frame to the stream and
 * processes it at once, reading the header, any extended length and the payload. The FIN flag, the
 * opcode and the payload bytes are then available through accessors. The client calls getFrame
 * repeatedly on the same stream, so each call has to start at a frame boundary.
 */
package com.lanlarex.websockets;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * WebSocket Frame as defined by RFC6455
 * 
 * <pre>
 * 0                   1                   2                   3
 * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-------+-+-------------+-------------------------------+
 * |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
 * |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
 * |N|V|V|V|       |S|             |   (if payload len==126/127)   |
 * | |1|2|3|       |K|             |                               |
 * +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
 * |     Extended payload length continued, if payload len == 127  |
 * + - - - - - - - - - - - - - - - +-------------------------------+
 * |                               |Masking-key, if MASK set to 1  |
 * +-------------------------------+-------------------------------+
 * | Masking-key (continued)       |          Payload Data         |
 * +-------------------------------- - - - - - - - - - - - - - - - +
 * :                     Payload Data continued ...                :
 * + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
 * |                     Payload Data continued ...                |
 * +---------------------------------------------------------------+
 * </pre>
 *
 */
class WebSocketFrame {
    private final DataInputStream _dataInputStream;
    
    /**
     * Factory that returns an already-read frame; the private constructor means callers cannot
     * obtain an unprocessed one.
     */
    static WebSocketFrame getFrame(DataInputStream dataInputStream) throws IOException {
        WebSocketFrame webSocketFrame = new WebSocketFrame(dataInputStream);
        webSocketFrame.process();
        return webSocketFrame;
    }
    
    private boolean _isFin = false;
    private int _opCode;
    private byte[] _bytes;
    
    private WebSocketFrame(DataInputStream dataInputStream) {
        _dataInputStream = dataInputStream;
    }
    
    public void process() throws IOException {
        // readByte is signed, but the shift and the masks keep only the wanted bits. For example,
        // 0x81 reads as -127, and both (bits>>7)&1 and bits&15 give 1, which is a final text
        // frame.
        int bits = _dataInputStream.readByte();
        _isFin = 1 == ((bits >> 7) & 1);
        _opCode = bits & 15;
        
        bits = _dataInputStream.readByte();
        // The & 127 drops the mask bit; values 0 to 125 are the payload length itself.
        long len = bits & 127;
        if (126 == len) {
            // 2 byte length field
            len = _dataInputStream.readUnsignedShort();
        } else if (127 == len) {
            // 8 byte length field
            len = _dataInputStream.readLong();
        }
        // readLong can return a negative value, and a length above Integer.MAX_VALUE cannot fit in
        // a byte array.
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("invalid frame length: " + len);
        }
        // TODO: Parse the code and compression
        int chunkSize = (int) Math.min(len, 4096);
        // Reading in chunks of at most 4096 bytes lets the buffer grow with the data actually
        // received rather than being sized from the declared length. For example, a 10000-byte
        // payload takes at least three reads.
        ByteArrayOutputStream payload = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        long pos = 0;
        // read may return fewer bytes than asked for, so the loop runs until len bytes are
        // collected. A zero length skips the loop and gives an empty payload.
        while (pos < len) {
            int bytesRead = _dataInputStream.read(chunk, 0, (int) Math.min(chunk.length, len - pos));
            if (bytesRead < 0) {
                // The stream ending before the payload is complete becomes an EOFException.
                throw new EOFException();
            }
            payload.write(chunk, 0, bytesRead);
            pos += bytesRead;
        }
        _bytes = payload.toByteArray();
    }
    
    public boolean isFin() {
        return _isFin;
    }
    
    public boolean isTextFrame() {
        return 1 == _opCode;
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes() {
        return _bytes;
    }

	int getLength() {
		return _bytes.length;
	}

}
