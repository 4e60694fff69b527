/*
 * Runs the JmpProtocolClient protocol over a WebSocket. Once the socket connects, an HTTP upgrade
 * request is sent, and a 101 status must come back before the parent's connected handling runs.
 * Incoming messages are read frame by frame through WebSocketFrame and joined into one text
 * payload. Outgoing messages become single masked text frames built in a reusable write buffer.
 * Sends lock on the output stream, and a login message also records its username and password in
 * the inherited credentials.
 */
package com.lanlarex.protocols.websockets;

import com.lanlarex.protocols.jmpprotocol.Credentials;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleStdIn;
import com.lanlarex.protocols.jmpprotocol.messages.JniorMessage;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

public class WebSocketClient extends JmpProtocolClient {

    private final static int DEFAULT_PORT = 80;

    /**
     * The read buffer holds the upgrade response, which must arrive in one read of at most 4096
     * bytes; the write buffer grows as needed and is reused across sends.
     */
    private byte[] _readBuffer = new byte[4096];
    private byte[] _writeBuffer = new byte[4096];

    public WebSocketClient(String hostString) {
        super(hostString, DEFAULT_PORT);
    }

    public WebSocketClient(String hostString, int port) {
        super(hostString, port);
    }

    @Override
    protected void connected() throws Exception {
        // The upgrade has to succeed first, since all later traffic on the socket is WebSocket
        // frames.
        doUpgrade();
        super.connected();
    }

    private void doUpgrade() {
        try {
            String getRequest = "GET / HTTP/1.1\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: ZTUxNjYwYTYtOTk1OS00Mw==\r\n"
                    + "Host: " + super.getHostAddress() + "\r\nOrigin: ws://" + super.getHostAddress() + "\r\n\r\n";

            byte[] getRequestBytes = getRequest.getBytes();
            _outputStream.write(getRequestBytes);
            _outputStream.flush();
            // Only a single read is done, so the status check relies on the status line being in
            // that first chunk.
            int bytesRead = _dataInputStream.read(_readBuffer, 0, _readBuffer.length);
            String upgradeResponse = new String(_readBuffer, 0, bytesRead);
            System.out.println(upgradeResponse);
            // For a status line such as "HTTP/1.1 101 Switching Protocols" the second
            // space-separated token is "101"; any other token fails, and the third token is quoted
            // as the reason.
            String[] responseParts = upgradeResponse.split(" ");
            if (!"101".equals(responseParts[1])) {
                throw new IOException("error upgrading connection for " + super.getHostAddress() + ": " + responseParts[2]);
            }
        } catch (IOException ex) {
            throw new RuntimeException("error requesting connection upgrade for " + super.getHostAddress(), ex);
        }
    }

    @Override
    protected byte[] getMessage() {
        try {
            WebSocketFrame webSocketFrame = WebSocketFrame.getFrame(_dataInputStream);
            // A message that starts with a non-text frame is dropped and null is returned, so
            // callers must handle null.
            if (!webSocketFrame.isTextFrame()) {
                return null;
            }
            // A message sent in several frames goes on in continuation frames up to the final one.
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(webSocketFrame.getBytes(), 0, webSocketFrame.getLength());
            // Continuation frames are appended until one carries the FIN bit; their opcode is not
            // checked.
            while (!webSocketFrame.isFin()) {
                webSocketFrame = WebSocketFrame.getFrame(_dataInputStream);
                message.write(webSocketFrame.getBytes(), 0, webSocketFrame.getLength());
            }
            return message.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("error getting message for " + super.getHostAddress(), ex);
        }
    }

    private void sendPong() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sends the message as a masked WebSocket text frame. Login messages also
     * store the given credentials.
     *
     * @param jniorMessage the message to send.
     * @throws IOException if the send failed; the connection is then closed
     */
    @Override
    public void send(JniorMessage jniorMessage) throws IOException {
        if (jniorMessage instanceof LoginMessage) {
            LoginMessage loginMessage = (LoginMessage) jniorMessage;
            // Credentials are stored before the frame is written, so they are kept even if the
            // send fails.
            _credentials = new Credentials(loginMessage.getUsername(), loginMessage.getPassword());
        }
        // Holding the stream lock stops frames from concurrent senders interleaving, and it also
        // guards the shared write buffer.
        synchronized (_outputStream) {
            try {
                String jniorMessageString = jniorMessage.toString();
                // Console input may answer a password prompt, so its text is not printed.
                System.out.println(String.format("%s: --> %s", getClientString(), jniorMessage instanceof ConsoleStdIn ? "Console Stdin" : jniorMessageString));

                // Length is the byte count in the platform default charset, the same encoding used
                // for the body below.
                int length = jniorMessageString.getBytes().length;

                // 14 is the largest header: 2 fixed bytes, up to 8 extended length bytes and 4
                // mask bytes.
                if (_writeBuffer.length < length + 14) {
                    _writeBuffer = new byte[length + 14];
                }
                int pos = 0;
                // 0x81 sets FIN and opcode 1, so every message goes out as one complete text
                // frame.
                _writeBuffer[pos++] = (byte) 0x81;

                // Lengths up to 125 fit in the second byte; 126 marks a 16-bit length and 127 a
                // 64-bit one. For 300 bytes the header starts 0x81, 126, 0x01, 0x2C.
                if (length <= 125) {
                    _writeBuffer[pos++] = (byte) length;
                } else if (length < 65536) {
                    _writeBuffer[pos++] = (byte) 126;
                    _writeBuffer[pos++] = (byte) ((length >> 8) & 0xFF);
                    _writeBuffer[pos++] = (byte) (length & 0xFF);
                } else {
                    _writeBuffer[pos++] = (byte) 127;
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        _writeBuffer[pos++] = (byte) (((long) length >> shift) & 0xFF);
                    }
                }
                //masked always has this bit set
                _writeBuffer[1] |= 0x80;
                byte[] _maskingBuffer = new byte[4];
                for (int j = 0; j < 4; j++) {
                    _maskingBuffer[j] = (byte) new Random().nextInt(0xFF);
                }
                // The mask key follows the length, so for the 300-byte example pos becomes 8 and
                // 308 bytes are written.
                System.arraycopy(_maskingBuffer, 0, _writeBuffer, pos, 4);
                pos += 4;
                //copy message body after applying _maskingBuffer
                byte[] messageBytes = jniorMessageString.getBytes();
                for (int i = 0; i < length; i++) {
                    try {
                        // Each body byte is XORed with the mask key byte at its index modulo 4.
                        _writeBuffer[i + pos] = (byte) (messageBytes[i] ^ _maskingBuffer[i % 4]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                _outputStream.write(_writeBuffer, 0, length + pos);
                _outputStream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    super.close();
                } catch (Exception ex1) {
                }
                throw new IOException(ex);
            }
        }
    }
}
