/*
 * Fetches a remote directory listing and turns each entry into a FileListing. getFiles sends a
 * FileListingMessage with an anonymous response listener, then blocks on the client's own monitor.
 * It stays blocked until that listener, running on the client's thread, has filled the shared list
 * and called notify. The requested directory always ends in a slash, and entries whose names end
 * in a slash are marked as directories.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import com.lanlarex.protocols.events.JmpProtocolMessageListener;
import com.lanlarex.protocols.events.JmpProtocolMessageReceivedEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.messages.FileListingMessage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GetFileListingHelper
{

    final private JmpProtocolClient _jmpProtocolClient;
    final private String _directory;
    
    public GetFileListingHelper(JmpProtocolClient jmpProtocolClient, String directory)
    {
        _jmpProtocolClient = jmpProtocolClient;
        // Ensures a trailing slash, so "/flash" is requested as "/flash/".
        if (!directory.endsWith("/"))
        {
            directory += "/";
        }
        _directory = directory;
    }
    
    public ArrayList<FileListing> getFiles()
    {
        try
        {
            // Final so the anonymous listener can add to it on the client's thread; the caller
            // reads it after wait returns.
            final ArrayList<FileListing> files = new ArrayList<>();
            // Sent while holding the client's monitor, so the response can't notify before the
            // wait begins.
            synchronized (_jmpProtocolClient)
            {
                _jmpProtocolClient.send(new FileListingMessage(_directory), new JmpProtocolMessageListener()
                {
                    @Override
                    public void onMessage(JmpProtocolMessageReceivedEvent event)
                    {
                        JSONObject json = event.getJsonMessage();
                        System.out.println("json = " + json.toString(2));
                        // The listener rejects any message other than a file list response.
                        if (!"File List Response".equals(json.getString("Message")))
                        {
                            throw new RuntimeException("Not a file listing response");
                        }
                        // Each element of Content is cast to an object and read for its Name, Size
                        // and Mod keys.
                        for (Object fileObject : json.getJSONArray("Content"))
                        {
                            JSONObject fileJson = (JSONObject) fileObject;
                            String name = fileJson.getString("Name");
                            // Built per entry because SimpleDateFormat is not thread-safe; parses text
                            // like "05 Jan 2020 13:45", whose month names are English.
                            SimpleDateFormat modParse = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
                            Date lastModDate = null;
                            try
                            {
                                lastModDate = modParse.parse(fileJson.getString("Mod"));
                            }
                            catch (ParseException ex1)
                            {
                                Logger.getLogger(GetFileListingHelper.class.getName()).log(Level.SEVERE, null, ex1);
                            }
                            // An unparsable Mod value leaves the timestamp at 0, after the parse
                            // error is logged.
                            long lastModMillis = lastModDate != null ? lastModDate.getTime() : 0;
                            FileListing fileListing = new FileListing();
                            fileListing.setName(name);
                            fileListing.setSize(fileJson.getLong("Size"));
                            fileListing.setTimestamp(lastModMillis);
                            // A name ending in a slash, such as logs/, marks a directory; any
                            // other name, such as a.cfg, marks a file.
                            fileListing.setIsFile(!name.endsWith("/"));
                            files.add(fileListing);
                        }
                        // The client's monitor only becomes free once getFiles has released it
                        // inside wait, so this notify reaches that waiter.
                        synchronized (_jmpProtocolClient)
                        {
                            _jmpProtocolClient.notify();
                        }
                    }
                });
                try
                {
                    System.out.println("websocket client wait");
                    // Waits with no timeout, until the response's listener notifies the client.
                    _jmpProtocolClient.wait();
                    System.out.println("websocket client notified");
                }
                catch (InterruptedException ex)
                {
                    Logger.getGlobal().severe(ex.getMessage());
                    // Restores the interrupt flag before wrapping, so callers further up can still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while waiting for the file listing of " + _directory, ex);
                }
            }
            return files;
        }
        catch (IOException ex)
        {
            // Only an IOException from the send reaches this catch; an interrupted wait is handled
            // above.
            throw new RuntimeException("Error requesting file listing for " + _directory, ex);
        }
    }
    
}
