/*
 * Carries the container id and the device that the Alexa pages use.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import com.galsaza.model.DeviceItem;

/** Where the Alexa pages go, and for which device. */
public class DataInfo {
    /** The container view the Alexa pages go in. */
    public int containerId;
    public DeviceItem device;
}
