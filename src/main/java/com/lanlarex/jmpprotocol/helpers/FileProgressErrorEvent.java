/*
 * Progress error event naming the remote path and an error message; the error is plain text, not
 * an exception, so listeners get only the message.
 */
package com.lanlarex.jmpprotocol.helpers;

import java.util.EventObject;

public class FileProgressErrorEvent extends EventObject {

  private final String _remotePath;
  private final String _error;

  public FileProgressErrorEvent(Object source, String remotePath, String error) {
    super(source);
    this._remotePath = remotePath;
    this._error = error;
  }

  public String getRemotePath() {
    return _remotePath;
  }

  public String getError() {
    return _error;
  }
}
