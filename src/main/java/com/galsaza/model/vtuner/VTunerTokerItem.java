/*
 * Process-wide holder: requestToken stores the MAC before its request and the token after the
 * reply, and the favourites URLs are built from the stored MAC.
 */
package com.galsaza.model.vtuner;

/** The current device's MAC and the vTuner token given for it. */
public class VTunerTokerItem {
    private static final VTunerTokerItem instance = new VTunerTokerItem();
    private String mac;
    private String token;

    public static VTunerTokerItem getInstance() {
        return instance;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
