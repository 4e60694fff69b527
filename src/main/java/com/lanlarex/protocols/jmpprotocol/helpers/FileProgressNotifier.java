/*
 * Turns progress and error events into calls on the registered FileProgressListeners. Storing and
 * iterating over the listeners is left to notifyListeners in EventListenerNotifier.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import com.lanlarex.protocols.events.EventListenerNotifier;

public class FileProgressNotifier extends EventListenerNotifier<FileProgressListener>
{
    public void notifyFileProgressUpdated(FileProgressUpdatedEvent event)
    {
        notifyListeners(listener -> listener.fileProgressUpdated(event));
    }
    
    public void notifyFileProgressError(FileProgressErrorEvent event)
    {
        notifyListeners(listener -> listener.fileProgressError(event));
    }
}
