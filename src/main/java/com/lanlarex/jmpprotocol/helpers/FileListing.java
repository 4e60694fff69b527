package com.lanlarex.jmpprotocol.helpers;

/**
 * Directory entry from a file listing; timestamp is in epoch milliseconds, or 0 when the date
 * could not be parsed.
 */
public class FileListing {
  private String _name;
  private long _size;
  private long _timestamp;
  private boolean _isFile;
  private boolean _isDirectory;

  /**
   * @param _name the _name to set
   */
  public void setName(String _name) {
    this._name = _name;
  }

  /**
   * @return the _name
   */
  public String getName() {
    return _name;
  }

  /**
   * @param _size the _size to set
   */
  public void setSize(long _size) {
    this._size = _size;
  }

  /**
   * @return the _size
   */
  public long getSize() {
    return _size;
  }

  /**
   * @param _timestamp the _timestamp to set
   */
  public void setTimestamp(long _timestamp) {
    this._timestamp = _timestamp;
  }

  /**
   * @return the _timestamp
   */
  public long getTimestamp() {
    return _timestamp;
  }

  /**
   * @param _isFile the _isFile to set
   */
  public void setIsFile(boolean _isFile) {
    // Setting one flag always sets the other to its opposite, so an entry is never both a file and
    // a directory.
    this._isFile = _isFile;
    this._isDirectory = !_isFile;
  }

  /**
   * @return the _isFile
   */
  public boolean isFile() {
    return _isFile;
  }

  /**
   * @param _isDirectory the _isDirectory to set
   */
  public void setIsDirectory(boolean _isDirectory) {
    this._isFile = !_isDirectory;
    this._isDirectory = _isDirectory;
  }

  /**
   * @return the _isDirectory
   */
  public boolean isDirectory() {
    return _isDirectory;
  }
}
