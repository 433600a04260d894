/*
 * Keeps the known speakers in a CopyOnWriteArrayList, so iteration runs over a snapshot without
 * locking. Writes go through the synchronized addDevice, so two threads adding the same UUID at
 * once cannot both append.
 */
package com.galsaza.service;

import com.galsaza.model.DeviceItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The speakers the app knows, one per UUID; read from poll threads. */
public class WAUpnpDeviceManager {
    private static final WAUpnpDeviceManager instance = new WAUpnpDeviceManager();
    private final List<DeviceItem> devices = new CopyOnWriteArrayList<DeviceItem>();

    public static WAUpnpDeviceManager getInstance() {
        return instance;
    }

    public List<DeviceItem> getDevices() {
        // Returns the live list, not a copy.
        return devices;
    }

    public DeviceItem getDeviceByUuid(String uuid) {
        for (DeviceItem item : devices) {
            if (item.uuid.equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    /** A device already known by its UUID is replaced. */
    public synchronized void addDevice(DeviceItem item) {
        DeviceItem old = getDeviceByUuid(item.uuid);
        if (old != null) {
            // The new entry goes to the end, so a replaced speaker moves behind the others;
            // objects already handed out still refer to the old entry.
            devices.remove(old);
        }
        devices.add(item);
    }
}
