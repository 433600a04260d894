/* Stand-in for the WiiMu smart-link SDK's provision callback (ALIBABA product type). */
package com.androidwiimusdk.library.smartlinkver2;

import java.util.Map;

public interface IProvisionCallback {

    void onMessage(String message);

    void onResult(Map result);
}
