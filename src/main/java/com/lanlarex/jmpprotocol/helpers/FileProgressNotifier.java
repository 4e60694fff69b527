/*
 * Sends progress and error events to the registered listeners, calling each in registration order
 * while the inherited list lock is held.
 */
package com.lanlarex.jmpprotocol.helpers;

import com.lanlarex.jmpprotocol.events.EventListenerNotifier;

public class FileProgressNotifier extends EventListenerNotifier<FileProgressListener> {

  public void notifyFileProgressUpdated(final FileProgressUpdatedEvent event) {
    notifyListeners(l -> l.fileProgressUpdated(event));
  }

  public void notifyFileProgressError(final FileProgressErrorEvent event) {
    notifyListeners(l -> l.fileProgressError(event));
  }

}
