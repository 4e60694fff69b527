/*
 * Reads a remote file in chunks by sending file read messages again and again, decoding the base64
 * data until the reported size is reached. Each pass of getContents sets the request offset to the
 * bytes counted so far, sends it with this helper as the reply listener, and waits up to 60
 * seconds on a private lock. onMessage matches replies by hash, appends the chunk, advances the
 * offset, reports a percentage and wakes the loop. Errors are stored and passed to progress
 * listeners instead, and the loop stops once _success or _error is set.
 */
package com.lanlarex.jmpprotocol.helpers;

import com.lanlarex.jmpprotocol.JmpProtocolClient;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageListener;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.messages.FileReadMessage;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.json.JSONObject;

/**
 * <l>reads a file from a JMP-protocol-enabled device</l>
 */
public class ReadFileHelper implements JmpProtocolMessageListener {

  private final JmpProtocolClient _websocketClient;
  private final String _remoteFilepath;
  private final FileReadMessage _fileRead;
  private final Object _fileReceiveWaitObject = new Object();
  private final ByteArrayOutputStream _fileContents = new ByteArrayOutputStream();
  /**
   * One notifier per helper; listeners added before getContents also receive its initial 0 percent
   * event.
   */
  private final FileProgressNotifier _fileProgressNotifier = new FileProgressNotifier();
  /**
   * Running byte count from NumRead, sent as the next request's offset.
   */
  private int _offset = 0;
  private boolean _success;
  private Exception _error = null;

  public ReadFileHelper(JmpProtocolClient jmpProtocolConnection, String remoteFilepath) {
    _websocketClient = jmpProtocolConnection;
    _remoteFilepath = remoteFilepath;
    _fileRead = new FileReadMessage(_remoteFilepath);
  }

  public FileProgressNotifier getFileProgressNotifier() {
    return _fileProgressNotifier;
  }

  public String getRemoterFilePath() {
    return _remoteFilepath;
  }

  @Override
  public void onMessage(JmpProtocolMessageReceivedEvent event) {

    JSONObject jsonMessage = event.getJsonMessage();
    String message = jsonMessage.getString("Message");

    if (!"File Read Response".equals(message)) {
      return;
    }

    String status = jsonMessage.getString("Status");
    // Only a Succeed status carries data; any other status ends the read as an error.
    if ("Succeed".equalsIgnoreCase(status)) {
      try {
        JSONObject meta = jsonMessage.getJSONObject("Meta");
        String hash = meta.getString("Hash");
        // The hash ties the reply to this request; a foreign reply returns before notifying, so
        // the waiter keeps waiting.
        if (!_fileRead.getHash().equals(hash)) {
          return; // not a response to our request
        }

        String fileData = jsonMessage.getString("Data");
        byte[] contents = Base64.getDecoder().decode(fileData);
        _fileContents.write(contents);

        int numberOfBytesRead = jsonMessage.getInt("NumRead");
        // Advances by the reported NumRead, not by the decoded byte count.
        _offset += numberOfBytesRead;
        int fileSize = jsonMessage.getInt("Size");

        // 1024 of 4096 bytes gives 25.0; the division is in float, so a Size of 0 yields NaN or
        // Infinity rather than an exception.
        float percent = (float) _fileContents.size() * 100 / fileSize;
        _fileProgressNotifier.notifyFileProgressUpdated(new FileProgressUpdatedEvent(this, _remoteFilepath, percent));

        // Completes exactly when the offset equals Size, for example after two 2048-byte chunks of
        // a 4096-byte file; a smaller offset just wakes the loop for the next chunk.
        if (fileSize == _offset) {
          _fileContents.close();
          _success = true;
        } else if (_offset > fileSize) {
          throw new RuntimeException("Offset past end of file");
        }

        synchronized (_fileReceiveWaitObject) {
          _fileReceiveWaitObject.notifyAll();
        }
      } catch (Exception ex) {
        _error = ex;
        _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remoteFilepath, ex.getMessage()));
        // Wakes the waiter at once; the stored error ends its loop.
        synchronized (_fileReceiveWaitObject) {
          _fileReceiveWaitObject.notifyAll();
        }
      }
    } else {
      // Progress listeners get the full reply JSON, while _error keeps only the status.
      _error = new RuntimeException(String.format("Error reading %s: %s", _remoteFilepath, status));
      _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remoteFilepath, String.format("File Download Failed: %s", jsonMessage.toString())));
      synchronized (_fileReceiveWaitObject) {
        _fileReceiveWaitObject.notifyAll();
      }
    }
  }

  /**
   * set the chunk size for each transfer
   */
  public ReadFileHelper setChunkSize(int limit) {
    // Changes the Limit of the single reused request, so it affects every chunk sent after the
    // call.
    _fileRead.setLimit(limit);
    return this;
  }

  public byte[] getContents() {
    try {
      _fileProgressNotifier.notifyFileProgressUpdated(new FileProgressUpdatedEvent(this, _remoteFilepath, 0));
      while (!_success && null == _error) {
        // After a timeout no flag is set, so the next pass asks again for the same offset.
        _fileRead.setOffset(_offset);
        synchronized (_fileReceiveWaitObject) {
          // Sent while holding the lock, so the reply can't notify before the wait begins.
          _websocketClient.send(_fileRead, this);
          _fileReceiveWaitObject.wait(60000);
        }
      }
    } catch (Exception ex) {
      _error = ex;
      _fileProgressNotifier.notifyFileProgressError(new FileProgressErrorEvent(this, _remoteFilepath, ex.getMessage()));
    }

    // Has no effect if this helper is not in the list, since removeEventListener checks membership
    // first.
    _websocketClient.getMessageNotifier().removeEventListener(this);
    return _success ? _fileContents.toByteArray() : null;
  }

  public boolean wasError() {
    return null != _error;
  }

  public Exception getError() {
    return _error;
  }
}
