/*
 * Mutable record of one speaker. devInfoExt and devStatus exist from construction, so readers
 * write straight into them, while devProperty stays null until a status read fills it.
 */
package com.galsaza.model;

import java.io.Serializable;

/** A speaker the app knows. */
public class DeviceItem implements Serializable {
    public String uuid;
    public String ip;
    public String role;
    public String deviceName;
    public String ssidName;
    public DeviceProperty devProperty;
    public DeviceInfoExt devInfoExt = new DeviceInfoExt();
    public DeviceStatus devStatus = new DeviceStatus();
}
