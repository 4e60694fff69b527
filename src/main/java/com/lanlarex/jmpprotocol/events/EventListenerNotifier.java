/*
 * Keeps an ordered list of listeners and calls each in turn; adding, removing and notifying all
 * lock the list itself, so they never interleave.
 */
package com.lanlarex.jmpprotocol.events;

import java.util.ArrayList;
import java.util.function.Consumer;

public class EventListenerNotifier<E> extends ArrayList<E> {

  public final void addEventListener(E messageListener) {
    synchronized (this) {
      super.add(messageListener);
    }
  }

  public final void removeEventListener(E l) {

    synchronized (this) {
      if (super.contains(l)) {
        super.remove(l);
      }
    }
  }

  public final void notifyListeners(Consumer<E> f) {
    synchronized (this) {
      super.forEach(f);
    }
  }
}
