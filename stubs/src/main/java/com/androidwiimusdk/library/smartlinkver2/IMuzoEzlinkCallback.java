/* Stand-in for the WiiMu smart-link SDK's EasyLink callback (MAINMUZO product type). */
package com.androidwiimusdk.library.smartlinkver2;

import java.util.Map;

public interface IMuzoEzlinkCallback {

    void onResult(Map result);
}
