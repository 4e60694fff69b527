/*
 * Progress event carrying a remote path and a completion percentage as a float.
 */
package com.lanlarex.jmpprotocol.helpers;

import java.util.EventObject;

public class FileProgressUpdatedEvent extends EventObject {

  private final String _remotePath;
  private final float _percent;

  public FileProgressUpdatedEvent(Object source, String remotePath, float percent) {
    super(source);
    this._remotePath = remotePath;
    this._percent = percent;
  }

  public String getRemotePath() {
    return this._remotePath;
  }

  public float getPercent() {
    return this._percent;
  }

  @Override
  public String toString() {
    // One decimal place, so path /a.txt at 25 percent prints "/a.txt: 25.0".
    return String.format("%s: %.1f", this._remotePath, this._percent);
  }
}
