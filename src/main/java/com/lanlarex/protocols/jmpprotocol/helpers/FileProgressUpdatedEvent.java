/*
 * Carries a remote path and a progress percentage. DownloadFileHelper passes whole percents
 * widened to float, and toString shows one decimal, for example "/a.cfg: 40.0".
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import java.util.EventObject;

public class FileProgressUpdatedEvent extends EventObject
{
    private final String _remotePath;
    private final float _percent;
    
    public FileProgressUpdatedEvent(Object source, String remotePath, float percent)
    {
        super(source);
        _remotePath = remotePath;
        _percent = percent;
    }
    
    public String getRemotePath()
    {
        return _remotePath;
    }
    
    public float getPercent()
    {
        return _percent;
    }
    
    @Override
    public String toString()
    {
        return String.format("%s: %.1f", _remotePath, _percent);
    }
}
