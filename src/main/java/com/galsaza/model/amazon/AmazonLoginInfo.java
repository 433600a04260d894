package com.galsaza.model.amazon;

/** The result of the Amazon login. */
public class AmazonLoginInfo {
    /** The authorization code. */
    public String code;
}
