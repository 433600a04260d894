/* Stand-in for the WiiMu smart-link SDK's notification types. */
package com.androidwiimusdk.library.smartlinkver2;

public enum NotifyType {
    DEVICE_ON_LINE
}
