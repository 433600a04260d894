/*
 * Plain holder of four text fields, with no behaviour.
 */
package com.galsaza.model.amazon;

/** The device's Alexa profile. */
public class AlexaProfileInfo {
    public String productId;
    public String serialNumber;
    public String redirectUri;
    public String clientId;
}
