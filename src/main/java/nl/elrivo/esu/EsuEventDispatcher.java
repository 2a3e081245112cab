/*
 * Holds a list of listeners and hands each dispatched event to all of them, in order of
 * registration, on the calling thread.
 */
package nl.elrivo.esu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EsuEventDispatcher {

    private final List<EsuEventListener> listeners =
            new CopyOnWriteArrayList<>();

    public void addListener(EsuEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(EsuEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * A failing listener only has its stack trace printed, and the listeners after it still get
     * the event. Iteration uses a copy-on-write snapshot, so listeners may be added or removed
     * during dispatch.
     */
    public void dispatch(EsuEvent event) {
        for (EsuEventListener listener : listeners) {
            try {
                listener.onEsuEvent(event);
            } catch (Exception ex) {
                // voorkom dat één bad listener alles breekt
                ex.printStackTrace();
            }
        }
    }
}
