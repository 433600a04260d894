/*
 * Maps a master's UUID to its slave list. getPlayerState writes it on reading threads and the play
 * screen reads it on the main thread, hence the ConcurrentHashMap.
 */
package com.galsaza.service;

import com.galsaza.model.DeviceItem;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Each master's slave speakers, by the master's UUID. */
public class WASlaveListDeviceManager {
    private static final WASlaveListDeviceManager instance = new WASlaveListDeviceManager();
    private final ConcurrentHashMap<String, List<DeviceItem>> slaves = new ConcurrentHashMap<String, List<DeviceItem>>();

    public static WASlaveListDeviceManager getInstance() {
        return instance;
    }

    public List<DeviceItem> getSlaveDevices(String masterUuid) {
        // Returns null when nothing was stored for that master.
        return slaves.get(masterUuid);
    }

    public void setSlaveDevices(String masterUuid, List<DeviceItem> slaveDevices) {
        // Stores the given list itself, replacing any earlier one; a null UUID or a null list
        // throws NullPointerException.
        slaves.put(masterUuid, slaveDevices);
    }
}
