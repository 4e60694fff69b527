/*
 * Downloads a remote file in two steps. First it sends a file read request tagged with a request
 * id over the protocol connection. When a matching "File Read Response" reports Ready, it pulls
 * the bytes over HTTP from the device's query.cgi. The private constructor means every instance
 * comes from create, which registers it as a message listener; getContents then sends the request
 * and blocks up to 60 seconds on a private lock that onMessage signals.
 */
package com.lanlarex.jmpprotocol.helpers;

import com.lanlarex.jmpprotocol.JmpProtocolClient;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageListener;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.messages.FileReadWithRequestId;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * <l>downloads a file from a JMP-protocol-enabled device</l>
 */
public class DownloadFileHelper implements JmpProtocolMessageListener {

  private final JmpProtocolClient _jmpProtocolClient;
  private final String _remoteFilepath;
  private final FileReadWithRequestId _fileRead;
  /**
   * Monitor that getContents waits on and onMessage notifies, separate from the listener list's
   * lock.
   */
  private final Object _fileReceiveWaitObject = new Object();
  private final ByteArrayOutputStream _fileContents = new ByteArrayOutputStream();
  /**
   * Written in onMessage and read by getContents after its wait; a timeout leaves both unset.
   */
  private boolean _success;
  private Exception _error = null;
  // Set on the caller's thread and read on the thread that handles the reply.
  private volatile long _requestIdToWaitFor;

  private DownloadFileHelper(JmpProtocolClient jmpProtocolClient, String remoteFilepath) {
    _jmpProtocolClient = jmpProtocolClient;
    _remoteFilepath = remoteFilepath;
    _fileRead = new FileReadWithRequestId(_remoteFilepath);
  }

  public static DownloadFileHelper create(JmpProtocolClient jmpProtocolClient, String remoteFilepath) {
    DownloadFileHelper downloadFileHelper = new DownloadFileHelper(jmpProtocolClient, remoteFilepath);
    jmpProtocolClient.getMessageNotifier().addEventListener(downloadFileHelper);
    return downloadFileHelper;
  }

  @Override
  public void onMessage(JmpProtocolMessageReceivedEvent event) {
    JmpProtocolClient jmpProtocolClient = event.getClient();
    JSONObject jsonMessage = event.getJsonMessage();
    String message = jsonMessage.getString("Message");
    // Every registered listener sees every message, so other message types and responses without a
    // RequestID are skipped.
    if (!"File Read Response".equals(message) || !jsonMessage.has("RequestID")) {
      return;
    }
    long requestId = jsonMessage.getLong("RequestID");
    // Only the reply to this helper's own request goes on; until getContents stores the id, the
    // field holds 0.
    if (_requestIdToWaitFor != requestId) {
      return;
    }

    String status = jsonMessage.getString("Status");
    if ("Ready".equalsIgnoreCase(status)) {
      try {
        // download the file
        URL url = new URL(String.format("http://%s/query.cgi?request=%d", jmpProtocolClient.getHostAddress(), requestId));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        int httpGetStatus = connection.getResponseCode();
        System.out.println(String.format("%s %s [%s] - %s %s", connection.getRequestMethod(), url, _remoteFilepath, connection.getResponseCode(), connection.getResponseMessage()));
        if (HttpURLConnection.HTTP_OK == httpGetStatus) {
          try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] buffer = new byte[4096];
            int bytesRead;
            int percent;
            int filesize = connection.getContentLength();
            _fileContents.reset();
            // read returns -1 at end of stream, which ends the loop; chunks are appended in
            // arrival order.
            while (0 < (bytesRead = in.read(buffer))) {
              _fileContents.write(buffer, 0, bytesRead);
              percent = (_fileContents.size() * 100) / filesize;
            }
            in.close();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
            // afterwards.
            _fileContents.close();
            _success = true;
          } catch (Exception ex) {
            ex.printStackTrace();
            _error = ex;
          } finally {
            connection.disconnect();
          }
        } else {
          System.out.println(url + " return code " + httpGetStatus);
          _error = new RuntimeException(String.format("Error reading %s: %s return code %d", _remoteFilepath, url, httpGetStatus));
        }
      } catch (Exception ex) {
        _error = ex;
      }
    } else {
      _error = new RuntimeException(String.format("Error reading %s: %s", _remoteFilepath, status));
    }
    // Reached after success or after any error that got past the filters, so the waiter wakes
    // before its 60 seconds run out.
    synchronized (_fileReceiveWaitObject) {
      _fileReceiveWaitObject.notifyAll();
    }
  }

  public byte[] getContents() {
    try {
      // The id is stored before sending, so a response that arrives at once is not ignored.
      _requestIdToWaitFor = _fileRead.getRequestId();
      synchronized (_fileReceiveWaitObject) {
        // Sent while holding the lock, so the response can't notify before the wait begins.
        _jmpProtocolClient.send(_fileRead);
        // On timeout neither _success nor _error is set, so the method returns null while wasError
        // stays false.
        _fileReceiveWaitObject.wait(60000);
      }
    } catch (Exception ex) {
      _error = ex;
    }

    _jmpProtocolClient.getMessageNotifier().removeEventListener(this);
    // null unless the download succeeded; otherwise a copy of the collected bytes.
    return _success ? _fileContents.toByteArray() : null;
  }

  public boolean wasError() {
    return null != _error;
  }

  public Exception getError() {
    return _error;
  }
}
