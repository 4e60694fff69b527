/*
 * Speaks a binary framed protocol over the connection set up by JniorConnection, on port 9200 by
 * default. Outgoing commands go through getSendBytes and then send. getSendBytes puts a 5-byte
 * header in front of the command bytes: a 0x01 prefix, a 16-bit length and a 16-bit field set to
 * -1. send writes and flushes the stream. A background thread started by runReceiverThread reads
 * frames with getMessage and fires an authentication success event when the first data byte is
 * 125.
 */
package com.lanlarex.protocols.jalvovo;

import com.lanlarex.protocols.JniorConnection;
import com.lanlarex.protocols.events.AuthenticationSuccessEvent;
import com.lanlarex.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JalvoVo extends JniorConnection {

    private final static int DEFAULT_PORT = 9200;

    public JalvoVo(final String hostAddress) {
        super(hostAddress, DEFAULT_PORT);
    }

    public JalvoVo(final String hostAddress, final int port) {
        super(hostAddress, port);
    }

    /**
     * Nothing is sent on connect, so login has to be called explicitly.
     */
    @Override
    protected void connected() throws Exception {
    }

    public void login(final String username, final String password) {
        byte[] usernameBytes = username.getBytes();
        byte[] passwordBytes = password.getBytes();
        // The 3 covers one lead byte plus one length byte for each field; for example a 2-byte
        // username and a 3-byte password make an 8-byte command, and getSendBytes then adds 5
        // more.
        ByteBuffer dbuf = ByteBuffer.allocate(3 + usernameBytes.length + passwordBytes.length);
        dbuf.put((byte) 0x7E);
        // Each field is prefixed by its length in a single byte.
        dbuf.put((byte) usernameBytes.length);
        dbuf.put(usernameBytes);
        dbuf.put((byte) passwordBytes.length);
        dbuf.put(passwordBytes);
        byte[] commandBytes = dbuf.array();
        sendCommand(commandBytes);
    }

    public void closeOutput(final int channel) {
        // closeOutput and openOutput build the same 4-byte command except for the second byte; the
        // channel goes in the last byte, cast to its low 8 bits.
        byte[] commandBytes = new byte[]{0x0A, 0x01, 0x00, (byte) channel};
        sendCommand(commandBytes);
    }

    public void closeOutputs(final int[] channels) {
        // Each channel takes 9 bytes once framed: the 5-byte header from getSendBytes plus the
        // 4-byte command. Three channels therefore fill a 27-byte buffer that goes out in a single
        // write.
        ByteBuffer sendBytesByteBuffer = ByteBuffer.allocate(9 * channels.length);
        for (int channel : channels) {
            byte[] commandBytes = new byte[]{0x0A, 0x01, 0x00, (byte) channel};
            sendBytesByteBuffer.put(getSendBytes(commandBytes));
        }
        send(sendBytesByteBuffer.array());
    }

    public void openOutput(final int channel) {
        byte[] commandBytes = new byte[]{0x0A, 0x02, 0x00, (byte) channel};
        // Same path as sendCommand, written out inline.
        send(getSendBytes(commandBytes));
    }

    private byte[] getSendBytes(final byte[] commandBytes) {
        // Layout is the prefix byte, the big-endian length of the command only (header excluded),
        // the 16-bit value -1 written as 0xFF 0xFF, then the command; for a 4-byte command the
        // result is 01 00 04 FF FF followed by the command.
        ByteBuffer dbuf = ByteBuffer.allocate(5 + commandBytes.length);
        dbuf.put((byte) 1);
        dbuf.putShort((short) commandBytes.length);
        dbuf.putShort((short) -1);
        dbuf.put(commandBytes);
        return dbuf.array();
    }

    public void sendCommand(final byte[] commandBytes) {
        send(getSendBytes(commandBytes));
    }

    /**
     * Write failures are logged and rethrown unchecked, so login, closeOutput, closeOutputs,
     * openOutput and sendCommand all surface an IOException as a RuntimeException.
     */
    private void send(final byte[] outputBytes) {
        try {
            _outputStream.write(outputBytes);
            _outputStream.flush();
        } catch (IOException ex) {
            Logger.getLogger(JalvoVo.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Unable to send to " + toString(), ex);
        }
    }

    @Override
    public void runReceiverThread() {
        // Loops while isConnected() is true; any exception while reading or dispatching prints its
        // trace and closes the connection, and a failure in close is ignored.
        new Thread(() -> {
            while (isConnected()) {
                try {
                    byte[] messageBytes = getMessage();
                    System.out.println(String.format("<-- %s", HexUtils.hexDump(messageBytes)));
                    // Index 5 is the first data byte, right after the 1-byte prefix, 2-byte length
                    // and 2-byte field that getMessage copies in; only the value 125 is acted on.
                    int command = messageBytes[5] & 0xFF;
                    System.out.println("command = " + command);
                    switch (command) {
                        case 125:
                            _authenticationNotifier.fireAuthenticaionSuccess(new AuthenticationSuccessEvent(this, true, true));
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        close();
                    } catch (Exception ex1) {
                    }
                }
            }
        }).start();
    }

    @Override
    protected byte[] getMessage() {
        try {
            // Skips any bytes before the next 0x01 prefix, pausing 10 ms after each byte that does
            // not match, so reading lines up again on a frame start.
            while (0x01 != _dataInputStream.readByte()) {
                Thread.sleep(10);
            }
            // The message is rebuilt with its header, so callers see the same layout that
            // getSendBytes produces.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            //write prefix
            dataOutputStream.write(0x01);
            //write length
            int length = _dataInputStream.readShort();
            dataOutputStream.writeShort(length);
            //Read CRC
            int crc = _dataInputStream.readShort();
            dataOutputStream.writeShort(crc);
            //read data
            byte[] messageBytes = _dataInputStream.readNBytes(length);
            dataOutputStream.write(messageBytes);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            // A read failure after the socket was closed is not treated as an error; null is
            // returned instead.
            if (!_socket.isClosed()) {
                throw new RuntimeException("Unable to read message", ex);
            }
        }
        return null;
    }

}
