/*
 * Downloads one remote file in two steps. getContents sends a FileReadWithRequestId with this
 * helper as its response listener and waits up to a minute. On the client's thread, onMessage
 * reacts to the File Read Response carrying the same request ID, fetches the bytes over HTTP from
 * the host's query.cgi and wakes the caller. Results pass between the two threads through
 * _success, _error and _fileContents, and progress is reported through FileProgressNotifier as
 * each chunk arrives. getContents removes the helper as a listener before it returns.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import com.lanlarex.protocols.events.JmpProtocolMessageListener;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.FileReadWithRequestId;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Helper class for downloading a file from a device: the read is requested
 * over the protocol client and the contents are fetched over HTTP.
 */
public class DownloadFileHelper implements JmpProtocolMessageListener
{

    private final JmpProtocolClient _jmpProtocolClient;
    private final String _remoteFilepath;
    private final FileReadWithRequestId _fileRead;
    /**
     * Monitor that getContents waits on and that onMessage notifies after handling the matching
     * response.
     */
    private final Object _fileReceiveWaitObject = new Object();
    /**
     * Filled on the client's thread by onMessage and read by getContents after its wait.
     */
    private final ByteArrayOutputStream _fileContents = new ByteArrayOutputStream();
    private final FileProgressNotifier _fileProgressNotifier = new FileProgressNotifier();
    /**
     * True only after the whole HTTP body has been read.
     */
    private boolean _success;
    /**
     * Last failure seen, whether from the HTTP read, a non-Ready status or getContents itself.
     */
    private Exception _error = null;
    /**
     * Stays 0 until getContents sends the request, so responses arriving earlier with ID 0 would
     * match. Set on the caller's thread and read on the client's.
     */
    private volatile long _requestIdToWaitFor;
    
    public DownloadFileHelper(JmpProtocolClient jmpProtocolClient, String remoteFilepath)
    {
        _jmpProtocolClient = jmpProtocolClient;
        _remoteFilepath = remoteFilepath;
        _fileRead = new FileReadWithRequestId(_remoteFilepath);
    }
    
    public void addFileProgressListener(FileProgressListener fileProgressListener)
    {
        _fileProgressNotifier.addEventListener(fileProgressListener);
    }
    
    public void removeFileProgressListener(FileProgressListener fileProgressListener)
    {
        _fileProgressNotifier.removeEventListener(fileProgressListener);
    }
    
    @Override
    public void onMessage(JmpProtocolMessageReceivedEvent event)
    {
        JmpProtocolClient jmpProtocolClient = (JmpProtocolClient) event.getClient();
        JSONObject jsonMessage = event.getJsonMessage();
        String message = jsonMessage.getString("Message");
        // Other messages, and file responses without a RequestID, are ignored.
        if ("File Read Response".equals(message) && jsonMessage.has("RequestID"))
        {
            long requestId = jsonMessage.getLong("RequestID");
            if (_requestIdToWaitFor == requestId)
            {
                String status = jsonMessage.getString("Status");
                if ("Ready".equalsIgnoreCase(status))
                {
                    try
                    {
                        // The file is fetched over plain HTTP from the client's host address; for
                        // request ID 42 the query is request=42.
                        URL url = new URL(String.format("http://%s/query.cgi?request=%d", jmpProtocolClient.getHostAddress(), requestId));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // getResponseCode sends the GET and waits for the status line.
                        int httpGetStatus = connection.getResponseCode();
                        System.out.println(String.format("%s %s [%s] - %s %s", connection.getRequestMethod(), url, _remoteFilepath, connection.getResponseCode(), connection.getResponseMessage()));
                        if (HttpURLConnection.HTTP_OK == httpGetStatus)
                        {
                            try
                            {
                                DataInputStream in = new DataInputStream(connection.getInputStream());
                                byte b[] = new byte[4096]; //buffer for portion of data from connection 
                                int bytesRead = 0;
                                int contentLength = connection.getContentLength();
                                int percentRead = 0;
                                // Clears any bytes left from an earlier Ready response before
                                // reading.
                                _fileContents.reset();
                                // read returns -1 at the end of the stream, which ends the loop.
                                while (0 < (bytesRead = in.read(b)))
                                {
                                    _fileContents.write(b, 0, bytesRead);
                                    // The 100L keeps the product in long, because in int any size
                                    // above 21,474,836 bytes times 100 would overflow. With a
                                    // contentLength of 10000, 4096 bytes read gives 40.
                                    percentRead = (int) (_fileContents.size() * 100L / contentLength);
                                    _fileProgressNotifier.notifyFileProgressUpdated(new FileProgressUpdatedEvent(this, _remoteFilepath, percentRead));
                                }
                                in.close();
                                // Closing a ByteArrayOutputStream has no effect, so toByteArray
                                // still works afterwards.
                                _fileContents.close();
                                _success = true;
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                _error = ex;
                            }
                            finally
                            {
                                connection.disconnect();
                            }
                            
                        }
                        else
                        {
                            System.out.println(url + " return code " + httpGetStatus);
                            // A non-200 status leaves _success false and records the code in
                            // _error.
                            _error = new RuntimeException(String.format("Error reading %s: %s return code %d", _remoteFilepath, url, httpGetStatus));
                        }
                    }
                    catch (Exception ex)
                    {
                        _error = ex;
                    }
                }
                else
                {
                    // Any status other than Ready is recorded as an error carrying that status
                    // text.
                    _error = new RuntimeException(String.format("Error reading %s: %s", _remoteFilepath, status));
                }
                // Notified after every outcome for the matching request, so getContents wakes on
                // errors as well as on success.
                synchronized (_fileReceiveWaitObject)
                {
                    _fileReceiveWaitObject.notifyAll();
                }
            }
        }
    }
    
    public byte[] getContents()
    {
        try
        {
            // Set before send, so a very fast response is not ignored.
            _requestIdToWaitFor = _fileRead.getRequestId();
            synchronized (_fileReceiveWaitObject)
            {
                // Sent while holding the lock, so the response can't notify before the wait begins.
                _jmpProtocolClient.send(_fileRead, this);
                _fileReceiveWaitObject.wait(60000);
            }
        }
        catch (Exception ex)
        {
            _error = ex;
        }
        // Reached on every path, including a timeout or a failed send.
        _jmpProtocolClient.removeMessageListener(this);
        // Null unless a full read finished, including when the 60 s wait runs out.
        return _success? _fileContents.toByteArray(): null;
    }
    
    public boolean wasError()
    {
        return null != _error;
    }
    
    public Exception getError()
    {
        return _error;
    }
    
}
