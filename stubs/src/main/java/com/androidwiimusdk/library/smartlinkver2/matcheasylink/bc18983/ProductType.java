/* Stand-in for the WiiMu smart-link SDK's product types: which callback gets the device's answer. */
package com.androidwiimusdk.library.smartlinkver2.matcheasylink.bc18983;

public enum ProductType {
    ALIBABA,
    MAINMUZO
}
