/*
 * Plain holder for one directory entry's name, size, modification time and kind.
 * GetFileListingHelper fills it, giving the time in milliseconds since the epoch, or 0 when the
 * date cannot be parsed.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

/**
 * Contains information about a single file or directory.
 *
 */
public class FileListing
{
    private String _name;
    private long _size;
    private long _timestamp;
    private boolean _isFile;
    private boolean _isDirectory;

    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setSize(long size)
    {
        _size = size;
    }

    public long getSize()
    {
        return _size;
    }

    public void setTimestamp(long timestamp)
    {
        _timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    /**
     * Keeps the two flags opposite; until either setter runs, both are false.
     */
    public void setIsFile(boolean isFile)
    {
        _isFile = isFile;
        _isDirectory = !isFile;
    }

    public boolean isFile()
    {
        return _isFile;
    }

    /**
     * Applies the same rule as setIsFile, starting from the directory side.
     */
    public void setIsDirectory(boolean isDirectory)
    {
        _isFile = !isDirectory;
        _isDirectory = isDirectory;
    }

    public boolean isDirectory()
    {
        return _isDirectory;
    }
}
