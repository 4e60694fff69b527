/*
 * Uploads a stream to a remote path as a series of File Write chunks. Each chunk is sent and then
 * waited on until a matching File Write Response arrives or two minutes pass. putContents reads
 * and sends on the caller's thread. onMessage, registered with the client from the constructor
 * until putContents ends, sets _success and wakes the waiter stored in the static map under the
 * chunk's hash. Progress listeners get a percentage per chunk and an error event for a chunk that
 * does not succeed, which ends the upload.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import com.lanlarex.protocols.events.JmpProtocolMessageListener;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.FileWrite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UploadFile implements JmpProtocolMessageListener {
    /**
     * Shared by all instances: maps each sent chunk's hash to the object its sender waits on.
     */
    private final static Map<String, Object> FILE_RECEIVE_WAIT_OBJECT = new ConcurrentHashMap<>();
    /**
     * putContents reads LIMIT / 8, which is 16384 bytes, per chunk.
     */
    private final int LIMIT = 128 * 1024;
    private final JmpProtocolClient _jmpProtocolClient;
    private final InputStream _inputStream;
    private String _remotePath;
    private int _offset = 0;
    private FileWrite _fileWrite;
    private boolean _success;
    private boolean _closeInputStream;
    private final FileProgressNotifier _fileProgressNotifier = new FileProgressNotifier();

    public UploadFile(JmpProtocolClient jmpProtocolClient, File localFile, String remotePath) throws FileNotFoundException {
        this(jmpProtocolClient, new FileInputStream(localFile), remotePath);
        // The stream opened here is closed when putContents ends.
        _closeInputStream = true;
    }

    public UploadFile(JmpProtocolClient jmpProtocolClient, InputStream inputStream, String remotePath) {
        // Registering here lets replies reach onMessage; putContents removes the listener when it
        // ends.
        jmpProtocolClient.addMessageListener(this);
        _jmpProtocolClient = jmpProtocolClient;
        _inputStream = inputStream;
        _remotePath = remotePath;
    }

    public void addFileProgressListener(FileProgressListener fileProgressListener) {
        _fileProgressNotifier.addEventListener(fileProgressListener);
    }

    @Override
    public void onMessage(JmpProtocolMessageReceivedEvent event) {
        JSONObject jsonMessage = event.getJsonMessage();
        String message = jsonMessage.getString("Message");
        if ("File Write Response".equals(message)) {
            String status = jsonMessage.getString("Status");
            JSONObject meta = jsonMessage.getJSONObject("Meta");
            String hash = meta.getString("Hash");
            // Only the reply to the latest request is handled.
            if (null == _fileWrite || !_fileWrite.getHash().equals(hash)) {
                return;
            }

            // Any status other than Fail counts as success.
            if (!"Fail".equalsIgnoreCase(status)) {
                try {
                    int numberOfBytesRead = jsonMessage.getInt("Size");
                    _success = true;
                    // The waiter is looked up by the reply's hash, which is the key
                    // putContents stored for this chunk.
                    Object thisFileWaitObject = FILE_RECEIVE_WAIT_OBJECT.get(hash);
                    synchronized (thisFileWaitObject) {
                        thisFileWaitObject.notifyAll();
                    }
                } catch (Exception ex) {
                    _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remotePath, ex.getMessage()));
                }
            } else {
                // Clearing _success lets the waiting loop see the failure and report the chunk.
                _success = false;
                _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remotePath, String.format("File Upload Failed: %s", jsonMessage.toString())));
                Object thisFileWaitObject = FILE_RECEIVE_WAIT_OBJECT.get(hash);
                if (null != thisFileWaitObject) {
                    synchronized (thisFileWaitObject) {
                        thisFileWaitObject.notifyAll();
                    }
                }
            }
        }

    }

    @Override
    public void finalize() {
        try {
            super.finalize();
            // Removes this listener from the client when finalize runs.
            _jmpProtocolClient.removeMessageListener(this);
        } catch (Throwable ex) {
            _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remotePath, ex.getMessage()));
        }
    }

    public boolean putContents() throws IOException {
        int pos = 0;
        byte[] buffer = new byte[LIMIT / 8];
        int byteReadCount = 0;
        // Stops when read returns -1 at end of stream, and also when it returns 0.
        while (0 < (byteReadCount = _inputStream.read(buffer))) {
            _fileWrite = new FileWrite(_remotePath, buffer, byteReadCount);
            // Only chunks after the first carry Append, so the first write is the only one sent
            // without it.
            if (0 < pos) {
                _fileWrite.put("Append", true);
            }
            // The waiter is stored and locked before sending, so a reply that comes at once finds
            // it and can't notify before the wait begins.
            Object thisFileWaitObject = new Object();
            FILE_RECEIVE_WAIT_OBJECT.put(_fileWrite.getHash(), thisFileWaitObject);
            // Each chunk succeeds only by its own reply; one that gets none in time has failed.
            _success = false;
            synchronized (thisFileWaitObject) {
                _jmpProtocolClient.send(_fileWrite);
                pos += byteReadCount;
                // Total size is estimated as bytes sent plus available(): 16384 sent with 49152
                // available gives 65536 and 25 percent.
                double fileSize = pos + _inputStream.available();
                int percent = (int) ((pos * 100.0) / fileSize);
                FileProgressUpdatedEvent event = new FileProgressUpdatedEvent(this, _remotePath, percent);
                _fileProgressNotifier.notifyFileProgressUpdated(event);

                try {
                    thisFileWaitObject.wait(120000);
                    // If _success is false after the wait, an error event is raised and no further
                    // chunk is sent.
                    if (!_success) {
                        throw new Exception("Upload failed");
                    }
                } catch (Exception ex) {
                    _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remotePath, ex.getMessage()));
                    break;
                }
            }
        }
        _jmpProtocolClient.removeMessageListener(this);
        if (_closeInputStream) {
            _inputStream.close();
        }
        // True only when every chunk succeeded.
        return _success;
    }
}
