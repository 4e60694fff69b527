/*
 * Carries the JMP protocol over a WebSocket connection. Once the parent class opens the streams,
 * an HTTP upgrade request is sent and the reply's status is checked before any frames are
 * exchanged. Incoming messages are built by reading WebSocketFrame objects from the shared data
 * input stream and joining continuation frames until the final one. Outgoing messages are encoded
 * as one masked text frame and written to the shared output stream under a lock on that stream.
 * Login messages also store their credentials in parent fields before they are sent.
 */
package com.lanlarex.websockets;

import com.lanlarex.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.ConsoleStdIn;
import com.lanlarex.protocols.jmpprotocol.messages.JniorMessage;
import com.lanlarex.protocols.jmpprotocol.messages.LoginMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

public class WebSocketClient extends JmpProtocolClient {
    
    private static final int DEFAULT_PORT = 80;
    
    /**
     * Receives the handshake reply in a single read of up to its length.
     */
    private byte[] _readBuffer = new byte[4096];
    /**
     * Reused across sends and replaced when a message plus the largest header does not fit. That
     * header is 14 bytes: 2 base bytes, 8 extended length bytes and 4 mask bytes.
     */
    private byte[] _writeBuffer = new byte[4096];
    
    public WebSocketClient(String hostString) {
        super(hostString, DEFAULT_PORT);
    }
    
    public WebSocketClient(String hostString, int port) {
        super(hostString, port);
    }

    @Override
    protected void createStreams() {
        super.createStreams();
        // The upgrade has to come after stream creation because it writes to and reads from the
        // streams the parent sets up.
        doUpgrade();
    }
    
    private void doUpgrade() {
        try {
            String getRequest = "GET / HTTP/1.1\r\n"
                    + "Upgrade: WebSocket\r\n"
					+ "Connection: Upgrade\r\n"
					+ "Sec-WebSocket-Version: 13\r\n"
					+ "Sec-WebSocket-Key: ZTUxNjYwYTYtOTk1OS00Mw==\r\n"
					+ "Host: " + _hostString + "\r\n"
					+ "Origin: ws://" + _hostString + "\r\n"
                    + "\r\n";
            byte[] getRequestBytes = getRequest.getBytes();
            _outputStream.write(getRequestBytes);
            _outputStream.flush();
            
            int bytesRead = _dataInputStream.read(_readBuffer, 0, _readBuffer.length);
            String upgradeResponse = new String(_readBuffer, 0, bytesRead);
            System.out.println(upgradeResponse);
            
            // The status line is split on spaces. For "HTTP/1.1 101 Switching Protocols", part 1
            // is the status code and part 2 is the first word of the reason.
            String[] responseParts = upgradeResponse.split(" ");
            if (!"101".equals(responseParts[1])) {
                throw new IOException("error upgrading connection: " + responseParts[2]);
            }
        } catch (IOException ex) {
            // Handshake failures are rethrown unchecked because this override of createStreams
            // declares no checked exceptions.
            throw new RuntimeException("error requesting connection upgrade", ex);
        }
    }
    
    @Override
    protected String getMessage() {
        try
        {
            WebSocketFrame webSocketFrame = WebSocketFrame.getFrame(_dataInputStream);
            // Any non-text frame, including control frames such as ping or close, makes getMessage
            // return null, so its callers must handle null.
            if (!webSocketFrame.isTextFrame()) {
                // ignore other frame types
                return null;
            }

            // A message sent in several frames goes on in continuation frames up to the final one.
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(webSocketFrame.getBytes(), 0, webSocketFrame.getLength());
            while (!webSocketFrame.isFin()) {
                webSocketFrame = WebSocketFrame.getFrame(_dataInputStream);
                message.write(webSocketFrame.getBytes(), 0, webSocketFrame.getLength());
            }
            // toString decodes with the platform default charset, matching getBytes on the send
            // side.
            return message.toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException("error getting message", e);
        }
    }

	private void sendPong() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

    @Override
    public void send(JniorMessage jniorMessage) throws IOException {
        // Copies the login credentials into the parent's _username and _password fields before the
        // frame is written.
        if (jniorMessage instanceof LoginMessage) {
            LoginMessage loginMessage = (LoginMessage)jniorMessage;
            _username = loginMessage.getUsername();
            _password = loginMessage.getPassword();
        }
        // Locking the output stream stops a frame's header and payload from interleaving with
        // another thread's write to the same stream.
        synchronized (_outputStream) {
            try {
                String jniorMessageString = jniorMessage.toString();
                // Console input may answer a password prompt, so its text is not printed.
                System.out.println(String.format("--> %s", jniorMessage instanceof ConsoleStdIn ? "Console Stdin" : jniorMessageString));
                
                byte[] messageBytes = jniorMessageString.getBytes();
                int length = messageBytes.length;
                // Example: a 200-byte message needs 2 base bytes, 2 extended length bytes and 4
                // mask bytes, 208 in all, which is within the 214 checked here.
                if (_writeBuffer.length < (length + 14)) {
                    _writeBuffer = new byte[length + 14];
                }
                // pos marks the next free byte. The first header byte sets FIN (0x80) with opcode
                // 1, so each message goes out as one complete text frame.
                int pos = 0;
                // opcode and fin
                _writeBuffer[pos++] = (byte)(-0x80 | 1);
                // Length (first byte will be length if <= 125)
                if (length <= 125) {
                    _writeBuffer[pos++] = (byte)length;
                } else if (length < 0x10000) { // Length fits in 2 bytes
                    // 126 marks a 2-byte big-endian length. For example, 300 bytes is sent as 126,
                    // 0x01, 0x2C.
                    _writeBuffer[pos++] = 126;
                    _writeBuffer[pos++] = (byte) ((length >> 8) & (byte) 0xff);
                    _writeBuffer[pos++] = (byte) (length & (byte) 0xff);
                } else { // Length takes 8 bytes
                    // 127 marks an 8-byte big-endian length. The top four bytes are zero because
                    // an int length fits in 31 bits.
                    _writeBuffer[pos++] = 127;
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        _writeBuffer[pos++] = (byte) (((long) length >> shift) & 0xff);
                    }
                }

                // masking
                // set the mask bit in the header
                _writeBuffer[1] |= 0x80;
                
                // A new four-byte key is drawn for each frame and placed after the length field,
                // ahead of the payload.
                byte[] _maskingBuffer = new byte[4];
                for (int j = 0; j < 4; j++) {
                    _maskingBuffer[j] = (byte) (new Random().nextInt(255));
                }
                System.arraycopy(_maskingBuffer, 0, _writeBuffer, pos, 4);
                pos += 4;
                
                // Each payload byte is XORed with key byte i mod 4, so payload byte 5 uses key
                // byte 1; the receiver reverses this with the same key.
                for (int i = 0; i < length; ++i) {
                    try {
                        _writeBuffer[i+pos] = (byte) (messageBytes[i] ^ _maskingBuffer[i % 4]);    
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                // Header, key and masked payload together span length+pos bytes.
                _outputStream.write(_writeBuffer, 0, length+pos);
                _outputStream.flush();
            } catch (Exception ex) {
                // On any failure the parent's close is attempted and the error is rethrown as an
                // IOException to the caller.
                ex.printStackTrace();
                try {
                    super.close();    
                } catch (Exception exx) {
                }
                throw new IOException(ex);
            }
        }
    }
    
}
