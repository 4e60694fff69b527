/*
 * Downloads a remote file in chunks by repeatedly sending one File Read request at the current
 * offset and waiting for its reply. getContents runs the loop on the caller's thread. onMessage,
 * called with each reply, appends the decoded data, advances _offset and wakes the waiter through
 * _fileReceiveWaitObject. The loop ends once the bytes received equal the reported Size or an
 * error is recorded, and progress listeners get a percentage after every chunk.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import com.lanlarex.protocols.events.JmpProtocolMessageListener;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.FileReadMessage;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.json.JSONObject;

public class ReadFileHelper implements JmpProtocolMessageListener {
    private final JmpProtocolClient _jmpProtocolClient;
    private final String _remoteFilepath;
    private final FileReadMessage _fileRead;
    /**
     * Monitor shared by getContents, which waits on it, and onMessage, which wakes it after
     * handling a reply.
     */
    private final Object _fileReceiveWaitObject = new Object();
    private final ByteArrayOutputStream _fileContents = new ByteArrayOutputStream();
    private final FileProgressNotifier _fileProgressNotifier = new FileProgressNotifier();
    /**
     * Byte position to request next; each successful reply adds its NumRead to it.
     */
    private int _offset = 0;
    private boolean _success;
    private Exception _error = null;

    public ReadFileHelper(JmpProtocolClient jmpProtocolConnection, String remoteFilepath) {
        _jmpProtocolClient = jmpProtocolConnection;
        _remoteFilepath = remoteFilepath;
        _fileRead = new FileReadMessage(_remoteFilepath);
    }

    public void addFileProgressListener(FileProgressListener fileProgressListener) {
        _fileProgressNotifier.addEventListener(fileProgressListener);
    }

    public void removeFileProgressListener(FileProgressListener fileProgressListener) {
        _fileProgressNotifier.removeEventListener(fileProgressListener);
    }

    public String getRemoterFilePath() {
        return _remoteFilepath;
    }


    @Override
    public void onMessage(JmpProtocolMessageReceivedEvent event) {
        JSONObject jsonMessage = event.getJsonMessage();
        String message = jsonMessage.getString("Message");

        if ("File Read Response".equals(message)) {
            String status = jsonMessage.getString("Status");
            if ("Succeed".equalsIgnoreCase(status)) {
                try {
                    JSONObject meta = jsonMessage.getJSONObject("Meta");
                    String hash = meta.getString("Hash");
                    // The request's hash changes every time setOffset runs, so replies to earlier
                    // requests fail this check and are ignored.
                    if (_fileRead.getHash().equals(hash)) {
                        String fileData = jsonMessage.getString("Data");
                        byte[] contents = Base64.getDecoder().decode(fileData);
                        _fileContents.write(contents);
                        int numberOfBytesRead = jsonMessage.getInt("NumRead");
                        _offset += numberOfBytesRead;
                        int fileSize = jsonMessage.getInt("Size");
                        // Percent comes from the bytes held so far: 4096 of a 16384-byte file
                        // gives 25.0.
                        float percent = (float) _fileContents.size() * 100 / fileSize;
                        _fileProgressNotifier.notifyFileProgressUpdated(new FileProgressUpdatedEvent(this, _remoteFilepath, percent));
                        // Only an exact match ends the download; the overshoot case throws, and
                        // the catch below turns that into an error.
                        if (fileSize == _offset) {
                            _fileContents.close();
                            _success = true;
                        } else if (_offset > fileSize) {
                            throw new RuntimeException("Offset past end of file");
                        }
                        synchronized (_fileReceiveWaitObject) {
                            _fileReceiveWaitObject.notifyAll();
                        }
                    }
                } catch (Exception ex) {
                    // Any parse, decode or range failure is stored so getContents stops looping,
                    // and the waiter is woken at once.
                    _error = ex;
                    _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remoteFilepath, ex.getMessage()));
                    synchronized (_fileReceiveWaitObject) {
                        _fileReceiveWaitObject.notifyAll();
                    }
                }
            } else {
                // A non-Succeed status ends the download: the stored error stops the loop, and the
                // notify below wakes the waiter at once.
                _error = new RuntimeException(String.format("Error reading %s: %s", _remoteFilepath, status));
                _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remoteFilepath, String.format("File Download Failed: %s", jsonMessage.toString())));
                synchronized (_fileReceiveWaitObject) {
                    _fileReceiveWaitObject.notifyAll();
                }
            }
        }
    }

    /**
     * Sets Limit on the one request object reused for every chunk, so call it before getContents
     * for the limit to apply to all chunks.
     */
    public ReadFileHelper setChunkSize(int limit) {
        _fileRead.setLimit(limit);
        return this;
    }

    public byte[] getContents() {
        try {
            _fileProgressNotifier.notifyFileProgressUpdated(new FileProgressUpdatedEvent(this, _remoteFilepath, 0));
            // Each pass resends at the current offset; if no reply wakes the wait within 15 s, the
            // same offset is requested again.
            while (!_success && null == _error) {
                _fileRead.setOffset(_offset);
                synchronized (_fileReceiveWaitObject) {
                    // Sent while holding the lock, so the reply can't notify before the wait begins.
                    _jmpProtocolClient.send(_fileRead, this);
                    _fileReceiveWaitObject.wait(15000);
                    System.out.println("");
                }
            }
        } catch (Exception ex) {
            // Interrupts and send failures are stored in _error and reported to listeners.
            _error = ex;
            _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remoteFilepath, ex.getMessage()));
        }
        // Returns null unless the whole file arrived.
        return _success ? _fileContents.toByteArray() : null;
    }

    public boolean wasError() {
        return null != _error;
    }

    public Exception getError() {
        return _error;
    }
}
