package com.galsaza.model.amazon;

/** The device's Alexa profile: a product id, b serial number, c redirect URI, d client id. */
public class AlexaProfileInfo {
    public String a;
    public String b;
    public String c;
    public String d;
}
