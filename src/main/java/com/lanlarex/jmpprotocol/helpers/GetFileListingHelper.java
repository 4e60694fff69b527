/*
 * Requests a directory listing and blocks until the reply has become FileListing objects. getFiles
 * sends the request with a reply callback and waits on the client object's own monitor. The
 * callback fills the shared list and then notifies that monitor, so getFiles holds it from send
 * through wait.
 */
package com.lanlarex.jmpprotocol.helpers;

import com.lanlarex.jmpprotocol.JmpProtocolClient;
import com.lanlarex.jmpprotocol.events.JmpProtocolMessageReceivedEvent;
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

public class GetFileListingHelper {

  private final JmpProtocolClient _jmpProtocolClient;
  private final String _directory;

  public GetFileListingHelper(JmpProtocolClient jmpProtocolClient, String directory) {
    this._jmpProtocolClient = jmpProtocolClient;
    // Makes "logs" and "logs/" produce the same request path, "logs/".
    if (!directory.endsWith("/")) {
      directory += "/";
    }
    this._directory = directory;
  }

  /**
   * get ArrayList of files in the designated directory
   */
  public ArrayList<FileListing> getFiles() {
     try {
      // Filled inside the callback and returned once the wait ends; final so the lambda can
      // capture it.
      final ArrayList<FileListing> files = new ArrayList<>();
      // Sent while holding the client's monitor, so the response can't notify before the wait
      // begins.
      synchronized (this._jmpProtocolClient) {
        this._jmpProtocolClient.send(new FileListingMessage(this._directory), event -> {
          JSONObject json = event.getJsonMessage();
          System.out.println("json = " + json.toString(2));
          if (!"File List Response".equals(json.getString("Message"))) {
            throw new RuntimeException("Not a file listing response");
          }

          // Each Content entry must be a JSON object with Name, Mod and Size, since the org.json
          // getters throw when a key is missing.
          for (Object fileObject : json.getJSONArray("Content")) {
            JSONObject fileJson = (JSONObject) fileObject;
            String name = fileJson.getString("Name");
            // The pattern reads a day, month abbreviation, year and 24-hour time, for example "05
            // Mar 2021 14:07"; month names are English.
            SimpleDateFormat modParse = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
            Date lastModDate = null;
            try {
              lastModDate = modParse.parse(fileJson.getString("Mod"));
            } catch (ParseException ex1) {
              Logger.getLogger(GetFileListingHelper.class.getName()).log(Level.SEVERE, null, ex1);
            }
            // A Mod string that fails to parse is logged and leaves the timestamp at 0, so the
            // rest of the listing still comes back.
            long lastModMillis = null != lastModDate ? lastModDate.getTime() : 0;
            FileListing fileListing = new FileListing();
            fileListing.setName(name);
            fileListing.setSize(fileJson.getLong("Size"));
            fileListing.setTimestamp(lastModMillis);
            // A name ending in a slash marks a directory; setIsFile also sets the directory flag
            // to the opposite value.
            fileListing.setIsFile(!name.endsWith("/"));
            files.add(fileListing);
          }
          
          // notify requires owning the client's monitor, which the callback can acquire only after
          // getFiles releases it inside wait.
          synchronized(_jmpProtocolClient){
            this._jmpProtocolClient.notify();
          }

        });
        try {
          System.out.println("websocket client wait");
          // Waits with no timeout, until the response's listener notifies the client.
          this._jmpProtocolClient.wait();
          System.out.println("websocket client notified");
        } catch (InterruptedException ex) {
          Logger.getGlobal().severe(ex.getMessage());
          // Restores the interrupt flag before rethrowing unchecked, so callers further up can
          // still see the interrupt.
          Thread.currentThread().interrupt();
          throw new RuntimeException("Interrupted while waiting for the file listing of " + _directory, ex);
        }
      }
      return files;
    } catch (IOException ex) {
      throw new RuntimeException("Error requesting file listing for " + _directory, ex);
    }
  }
}
