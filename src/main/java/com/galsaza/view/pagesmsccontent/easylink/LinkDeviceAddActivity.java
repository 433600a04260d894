/*
 * Hosts the device-add pages in one container, one page at a time, and moves between them on a
 * step value that any thread may send. The search page is the root and is never on the back stack,
 * while every later page is pushed onto it. Going back one step is then a single pop, and
 * finishing is popping everything. The linked device and the router password are kept here so the
 * pages can share them.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galsaza.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConfig;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkSearchDevices;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.WifiPasswordFragment;

/**
 * The device-add flow: the search page first; Add Device opens the password page, whose Connect
 * opens the connecting page. A timeout or a failure goes back to the password page, a success
 * back to the search page.
 */
public class LinkDeviceAddActivity extends FragmentActivity {

    /**
     * Only the power notice, WPS, retry, failed and success steps change the page; goToStep
     * ignores the rest.
     */
    public enum STEPLINK {
        LINK_POWER_NOTICE,
        LINK_STEP_WPS,
        LINK_DIRECT_CHOOSE_NETWORK,
        LINK_DIRECT_DEVICE_LIST,
        LINK_DIRECT_SELECT_DEVICE,
        LINK_NOWIFI,
        LINK_RETRY,
        LINK_FAILED,
        LINK_SUCCESS
    }

    private DeviceItem linkedDevice;
    String routerPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // On recreation the fragment manager restores the pages itself, so adding the search page
        // again would show a second copy.
        if (savedInstanceState == null) {
            showFragment(new FragEasyLinkSearchDevices(), false);
        }
    }

    /** Replaces the page in the container. */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Opens the page of a step. Timer threads call it too, so the pages are made and the
     * transactions queued on the main thread. Direct link and no-Wi-Fi have no page here.
     */
    public void goToStep(final STEPLINK step) {
        // Fragment transactions and views belong to the main thread, so the switch is posted
        // there; when the caller is already on the main thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = getSupportFragmentManager();
                switch (step) {
                    case LINK_POWER_NOTICE:
                        showFragment(new WifiPasswordFragment(), true);
                        break;
                    case LINK_STEP_WPS:
                        showFragment(new FragEasyLinkConfig(), true);
                        break;
                    case LINK_RETRY:
                    case LINK_FAILED:
                        manager.popBackStack();
                        break;
                    case LINK_SUCCESS:
                        // Popping with a null name and the inclusive flag clears every entry. For
                        // example, search, then password, then connecting pops straight back to
                        // search.
                        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public DeviceItem getLinkedDevice() {
        return linkedDevice;
    }

    public void setLinkedDevice(DeviceItem linkedDevice) {
        this.linkedDevice = linkedDevice;
    }

    public void setRouterPassword(String routerPassword) {
        this.routerPassword = routerPassword;
    }
}
