/*
 * Holds the listener list for the typed notifiers; add, remove and notify all lock the list
 * itself, so a change from another thread waits until a notification pass ends.
 */
package com.lanlarex.protocols.events;

import java.util.ArrayList;
import java.util.function.Consumer;

public class EventListenerNotifier<E> {

    /**
     * Duplicates are kept, so a listener added twice is called twice, and each remove takes out
     * one copy.
     */
    private final ArrayList<E> _list = new ArrayList<>();

    public final void addEventListener(E eventListener) {
        synchronized(_list) {
            _list.add(eventListener);
        }
    }

    public final void removeEventListener(E eventListener) {
        synchronized(_list) {
            if (_list.contains(eventListener)) {
                _list.remove(eventListener);
            }
        }
    }

    public final void notifyListeners(Consumer<E> action) {
        synchronized(_list) {
            _list.forEach(action);
        }
    }

}
