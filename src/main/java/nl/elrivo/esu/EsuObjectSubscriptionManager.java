/*
 * Sends view requests for objects and remembers which object ids got a successful one, so a
 * repeated subscribe for the same id sends nothing. Every method locks on the instance, so for
 * each caller the check, the send and the recording happen as one step.
 */
package nl.elrivo.esu;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class EsuObjectSubscriptionManager {

    private final EsuClient client;
    /**
     * Insertion-ordered, so ids come back in the order they were first accepted; an id is added
     * only after an OK reply.
     */
    private final Set<Integer> subscribedObjectIds = new LinkedHashSet<>();

    public EsuObjectSubscriptionManager(EsuClient client) {
        this.client = client;
    }

    /**
     * Returns null rather than a response for an id already in the set. A refused request leaves
     * the id out, so a later call tries again.
     */
    public synchronized EsuResponse subscribe(int objectId) throws IOException {
        if (subscribedObjectIds.contains(objectId)) {
            return null; // al geregistreerd, geen nieuwe request nodig
        }

        EsuResponse response = client.sendCommand(
                "request(" + objectId + ",view)"
        );

        if (response.isOk()) {
            subscribedObjectIds.add(objectId);
        }

        return response;
    }

    /**
     * Nothing is recorded for this request, so each call sends it again.
     */
    public synchronized EsuResponse subscribeSwitchView() throws IOException {
        return client.sendCommand("request(11,view,viewswitch)");
    }

    public synchronized boolean isSubscribed(int objectId) {
        return subscribedObjectIds.contains(objectId);
    }

    /**
     * Returns a copy, so callers see no later changes and iterate without holding the lock.
     */
    public synchronized Set<Integer> getSubscribedObjectIds() {
        return Collections.unmodifiableSet(
                new LinkedHashSet<>(subscribedObjectIds)
        );
    }
}
