/*
 * Callbacks for a file transfer: progress updates with a percentage, and errors with a message,
 * each naming the remote path.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import java.util.EventListener;

public interface FileProgressListener extends EventListener
{
    public void fileProgressUpdated(FileProgressUpdatedEvent fileProgressUpdatedEvent);
    public void fileProgressError(FileProgressErrorEvent fileProgressErrorEvent);
}
