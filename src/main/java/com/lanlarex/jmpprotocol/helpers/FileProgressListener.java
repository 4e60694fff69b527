/*
 * Receives percentage updates and failures for a remote file transfer through
 * FileProgressNotifier.
 */
package com.lanlarex.jmpprotocol.helpers;

import java.util.EventListener;

public interface FileProgressListener extends EventListener {
  void fileProgressUpdated(FileProgressUpdatedEvent progressUpdatedEvent);

  void fileProgressError(FileProgressErrorEvent progressErrorEvent);
}
