/*
 * Callback that EsuConnection and EsuEventDispatcher invoke once per event, on their own calling
 * thread.
 */
package nl.elrivo.esu;

public interface EsuEventListener {

    void onEsuEvent(EsuEvent event);
}
