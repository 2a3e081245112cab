package nl.elrivo.cs3.booster;

/**
 * Listener interface for booster events.
 */
@FunctionalInterface
public interface BoosterListener {

    /**
     * Called when a booster-related event is detected.
     *
     * @param event booster event
     */
    void onBoosterEvent(BoosterEvent event);
}
