package com.galsaza.model.amazon;

/** h: the authorization code of the Amazon login. */
public class AmazonLoginInfo {
    public String h;
}
