/*
 * Filled from the getStatusEx reply; mac is "" when absent, and netStat is parsed to int when the
 * speaker is cached.
 */
package com.galsaza.model;

import java.io.Serializable;

/** What the speaker reports in its status. */
public class DeviceProperty implements Serializable {
    public String ssid;
    public String deviceName;
    public String netStat;
    public String mac;
}
