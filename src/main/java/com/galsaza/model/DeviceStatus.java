/*
 * netStat is set when a found speaker is cached; the three flags and menuBarInfo come from
 * getPlayerStatus and fall back to 0 and "" when absent.
 */
package com.galsaza.model;

import java.io.Serializable;

/** The speaker's network state and the flags that decide its menu bar. */
public class DeviceStatus implements Serializable {
    /** 2: the speaker is on the router. */
    public int netStat;
    public int featureFlags;
    public int streamFlags;
    public int capabilityFlags;
    public String menuBarInfo;
}
