/*
 * Hosts PlayControlFragment and, on every resume, picks a current device or opens the device-add
 * flow. The first known device becomes current only while none is set. With an empty cache, the
 * add flow opens once per instance of this activity.
 */
package com.galsaza.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galsaza.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/** The app's start: the play screen of the current device. */
public class MainActivity extends FragmentActivity {
    private boolean linkFlowOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // A restored instance gets its fragment back from the saved state, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlayControlFragment()).commit();
        }
    }

    /** Takes the first known device as the current one; with none known, opens the device-add flow once. */
    @Override
    protected void onResume() {
        super.onResume();
        WAUpnpDeviceManager manager = WAUpnpDeviceManager.getInstance();
        if (WAApplication.instance.currentDevice == null && !manager.getDevices().isEmpty()) {
            WAApplication.instance.currentDevice = manager.getDevices().get(0);
        }
        if (manager.getDevices().isEmpty() && !linkFlowOpened) {
            // Set before starting, so returning from the add flow with still no device does not
            // open it again; a recreated activity starts with false.
            linkFlowOpened = true;
            startActivity(new Intent(this, LinkDeviceAddActivity.class));
        }
    }
}
