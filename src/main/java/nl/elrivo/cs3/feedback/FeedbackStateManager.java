/*
 * Keeps the last known occupied flag for each FeedbackKey and notifies registered
 * FeedbackStateListeners. update(FeedbackEvent) reads the old value, stores the new one, and fires
 * listeners only when the value differs or the key is new. update(FeedbackKey, boolean) stores the
 * value and reports whether it changed without notifying anyone.
 */
package nl.elrivo.cs3.feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeedbackStateManager
{
    private static final Logger log = LogManager.getLogger(FeedbackStateManager.class);

    /**
     * A key missing from the map means it has never been seen. getCurrentState then returns null,
     * while isOccupied returns false.
     */
    private final Map<FeedbackKey, Boolean> states = new HashMap<>();
    private final List<FeedbackStateListener> listeners = new ArrayList<>();

    /**
     * A null key, an unknown key and a free key all give false. Use getCurrentState to tell "never
     * seen" apart from "free".
     */
    public boolean isOccupied(FeedbackKey key)
    {
        if (key == null)
        {
            return false;
        }

        return Boolean.TRUE.equals(states.get(key));
    }

    public void addListener(FeedbackStateListener listener)
    {
        // Null and duplicate registrations are ignored, so a listener added twice is notified only
        // once per change.
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(FeedbackStateListener listener)
    {
        listeners.remove(listener);
    }

    public Boolean getCurrentState(FeedbackKey key)
    {
        return states.get(key);
    }

    public Boolean getCurrentState(boolean s88, int bus, int module, int contact)
    {
        FeedbackKey key = new FeedbackKey(s88, bus, module, contact);
        return states.get(key);
    }

    /**
     * A read-only view of the live key set, so it shows keys added by later updates.
     */
    public Set<FeedbackKey> getKnownKeys()
    {
        return Collections.unmodifiableSet(states.keySet());
    }

    /**
     * Returns true for a first or different value, but notifies no listener and logs nothing,
     * unlike update(FeedbackEvent).
     */
    public boolean update(FeedbackKey key, boolean occupied)
    {
        Boolean previous = states.get(key);
        boolean changed = (previous == null || previous.booleanValue() != occupied);

        states.put(key, occupied);

        return changed;
    }

    public FeedbackStateChange update(FeedbackEvent event)
    {
        FeedbackKey key = new FeedbackKey(
                event.isS88(),
                event.getBus(),
                event.getModule(),
                event.getContact());

        // The old value must be read before the put below; otherwise the new value would be
        // compared with itself and no change would ever be seen.
        Boolean previous = states.get(key);
        boolean current = event.isOccupied();

        FeedbackStateChange change = new FeedbackStateChange(event, previous, current);

        states.put(key, current);

        if (change.changed())
        {
            log.info("STATE CHANGE: {}", change);
            fireStateChange(change);
        }
        else
        {
            log.debug("No state change for {}", key);
        }

        return change;
    }

    private void fireStateChange(FeedbackStateChange change)
    {
        for (FeedbackStateListener listener : listeners)
        {
            // Catching per listener keeps one failing listener from skipping the rest or reaching
            // update's caller, which still gets the change back.
            try
            {
                listener.onFeedbackStateChange(change);
            }
            catch (Exception e)
            {
                log.error("Error in FeedbackStateListener", e);
            }
        }
    }
}
