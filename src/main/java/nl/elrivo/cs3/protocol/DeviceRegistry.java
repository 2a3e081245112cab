/*
 * Keeps one Device per UID, created the first time that UID is seen and updated from ping frames.
 * Every method is synchronized on the registry, so all access shares one lock.
 */
package nl.elrivo.cs3.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.elrivo.cs3.domain.Device;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceRegistry {

    private static final Logger log = LogManager.getLogger(DeviceRegistry.class);

    /**
     * LinkedHashMap keeps first-registration order, which allDevices and printAll follow.
     */
    private final Map<Integer, Device> devices = new LinkedHashMap<>();

    public synchronized Device getOrCreate(int uid) {
        Device d = devices.get(uid);
        if (d == null) {
            d = new Device(uid);
            devices.put(uid, d);
        }
        return d;
    }

    public synchronized Device registerPing(CS3Protocol.ParsedFrame frame) {
        // getOrCreate re-enters the same monitor, so creating and updating the device happen under
        // one hold of the lock.
        Device d = getOrCreate(frame.getUid());
        d.updateFromPing(frame);
        return d;
    }

    public synchronized boolean contains(int uid) {
        return devices.containsKey(uid);
    }

    public synchronized Device get(int uid) {
        // Returns null for an unknown UID, unlike getOrCreate.
        return devices.get(uid);
    }

    /**
     * Returns a copy taken under the lock, so a ping registered during iteration does not change it.
     */
    public synchronized Collection<Device> allDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized int size() {
        return devices.size();
    }

    /**
     * Logging happens while the lock is held, so registrations wait until printing ends.
     */
    public synchronized void printAll() {
        log.info("=== DEVICES ===");
        for (Device d : devices.values()) {
            log.info(d.summary());
        }
    }
}
