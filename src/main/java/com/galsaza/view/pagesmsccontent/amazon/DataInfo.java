package com.galsaza.view.pagesmsccontent.amazon;

import com.galsaza.model.DeviceItem;

/** a: the container view the Alexa pages go in; b: the device. */
public class DataInfo {
    public int a;
    public DeviceItem b;
}
