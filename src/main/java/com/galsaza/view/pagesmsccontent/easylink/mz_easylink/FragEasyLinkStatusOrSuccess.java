/*
 * Shows the IP and UUID handed in by the setters as one two-line TextView built in code, with no
 * layout resource.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The page EasyLink opens in status-page mode: the found device's IP and UUID. */
public class FragEasyLinkStatusOrSuccess extends FragEasyLinkBackBase {
    private String deviceIp;
    private String deviceUuid;

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both setters must run before the view is created, because a value that was never set is
        // joined in as the text "null".
        TextView status = new TextView(getActivity());
        status.setText(deviceIp + "\n" + deviceUuid);
        return status;
    }
}
