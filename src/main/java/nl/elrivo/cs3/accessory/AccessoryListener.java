package nl.elrivo.cs3.accessory;

/**
 * Callback-interface voor schakel-events.
 */
@FunctionalInterface
public interface AccessoryListener {

    /**
     * Aangeroepen wanneer een gedecodeerd schakel-event is ontvangen.
     *
     * @param event gedecodeerd schakel-event
     */
    void onAccessoryEvent(AccessoryEvent event);
}
