/*
 * Shows the device search screen and polls for devices while it is in front. A SearchPollThread
 * sleeps 750 ms per round and, while Wi-Fi setup is not needed, counts the devices held by
 * WAUpnpDeviceManager and posts the count to the main thread through updateHandler. The posted
 * runnable switches the layout in one of three ways: found text with radar and Confirm, the
 * no-internet prompt with Add Device, or, after repeated empty polls, the connected state with Add
 * Device. The thread starts in onResume and stops in onPause, while a receiver registered in
 * onCreate and removed in onDestroy reacts to Wi-Fi events. Add Device and the receiver cast the
 * host to LinkDeviceAddActivity to change steps, so that activity must host the page.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.SkinResourcesUtils;
import com.galsaza.R;
import com.galsaza.action.log.print_log.LogsUtil;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.utils.WifiResultsUtil;
import com.galsaza.view.custom_view.Radar;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.util.concurrent.atomic.AtomicInteger;

import config.GlobalConstant;

/**
 * Device search page. A poll thread reads how many devices WAUpnpDeviceManager holds and updates the
 * result views. Add Device leads to the link step chosen by the GlobalConstant flags.
 */
public class SearchDevicesFragment extends FragEasyLinkBackBase {

    /**
     * Inflated once and kept, so coming back from the back stack reuses the same view tree;
     * initViews still looks every child up again on each onCreateView.
     */
    private View rootView = null;
    private TextView searchHintView = null;
    private TextView statusView = null;
    private Button addDeviceButton = null;
    private TextView foundDevicesView = null;
    private Button wifiSettingsButton = null;
    /**
     * Read in initViews before the first ticker message is sent; updateHandler writes it into
     * searchHintView on every tick.
     */
    private String searchingText = null;
    private TextView noInternetView = null;
    /**
     * Non-null only between onResume and onPause; the posted result runnable checks it to tell
     * whether polling is still live.
     */
    private SearchPollThread searchThread;
    private RelativeLayout containerLayout = null;
    private TextView sideTextView = null;
    private TextView subTextView = null;
    private TextView footerTextView = null;
    private ImageView iconView = null;
    /**
     * Fed the current device list only in the Confirm branch of showSearchResults.
     */
    private Radar radarView;
    private Button confirmButton;
    private Typeface bookFont;
    private Typeface boldFont;
    private TextView wifiHintView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Book.ttf");
        boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.ttf");
        // Registered once per instance and removed only in onDestroy, so Wi-Fi events are handled
        // even while the page is paused or its view is gone.
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_add_varo, null);
        }
        // Order matters: initViews finds the views and starts the ticker, bindListeners needs the
        // buttons found there, and setupViews ends in updateStatusText, which replaces the status
        // text initViews wrote.
        initViews();
        bindListeners();
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // At most one poll thread at a time; onPause clears the field, so each resume starts a
        // fresh thread with both counters back at zero.
        if (searchThread == null) {
            searchThread = new SearchPollThread();
            searchThread.start();
        }
        // setConnectedState always hides the settings button, so the button and hint are made
        // visible only after that call.
        if (WifiResultsUtil.needsWifiSetup()) {
            setConnectedState(false);
            wifiSettingsButton.setVisibility(View.VISIBLE);
            setWifiHintVisibility(View.VISIBLE);
        } else {
            setConnectedState(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchThread != null) {
            // stopPolling only clears the flag: a thread in its sleep wakes, runs one more round
            // and then exits, and anything it posts then finds searchThread null.
            searchThread.stopPolling();
            searchThread = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing all callbacks and messages ends the 500 ms hint cycle and drops result
        // runnables still queued.
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterWifiReceiver();
    }

    public void initViews() {
        noInternetView = (TextView) rootView.findViewById(R.id.txt_hint_dev_no_internet);
        searchHintView = (TextView) rootView.findViewById(R.id.txt_search_hint);
        statusView = (TextView) rootView.findViewById(R.id.txt_hint_dev_status);
        statusView.setVisibility(View.VISIBLE);
        addDeviceButton = (Button) rootView.findViewById(R.id.btn_dev_add);
        foundDevicesView = (TextView) rootView.findViewById(R.id.txt_search_results);
        wifiSettingsButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
        searchingText = SkinResourcesUtils.getString("adddevice_Searching_for_M_ZO_Wireless_Hi_Fi_System");
        addDeviceButton.setText(SkinResourcesUtils.getString("adddevice_Add_Device"));
        wifiSettingsButton.setText(SkinResourcesUtils.getString("adddevice_Settings"));
        // With no connection info, or a null SSID, the display name stays empty.
        WifiInfo wifiInfo = WifiResultsUtil.getConnectionInfo();
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        String uiSSID = "";
        if (ssid != null) {
            uiSSID = WAApplication.getSsidDisplayName(ssid);
        }
        // Two localized strings joined with a period, with the SSID display name filled into the
        // placeholder; setupViews later overwrites this text through updateStatusText.
        String statusFormat =
                SkinResourcesUtils
                        .getString("adddevice_Please_make_sure_your_device_is_powered_up")
                        + "."
                        + SkinResourcesUtils
                        .getString("adddevice_Your_phone_is_connected_to_____please_make_sure_your_device_is_connected_to_the_same_netwo");
        String statusText = String.format(statusFormat, uiSSID);
        statusView.setText(statusText);
        radarView = (Radar) rootView.findViewById(R.id.radar);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        confirmButton.setText(SkinResourcesUtils.getString("devicelist_Confirm").toUpperCase());
        wifiHintView = (TextView) rootView.findViewById(R.id.tv_varo_wifi_hint);
        // Starts the ticker at index 0; from then on updateHandler reschedules itself until
        // onDestroyView removes its messages.
        updateHandler.sendEmptyMessage(0);
        clearSearchState();
    }

    public void bindListeners() {
        initPageView(rootView);
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags are checked in order: WPS linking wins over direct linking, and with
                // neither set the power notice step opens.
                if (GlobalConstant.wpsLinkEnabled) {
                    ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
                } else if (GlobalConstant.directLinkEnabled) {
                    DeviceItem dev = WAApplication.instance.currentDevice;
                    // Network choice opens only when the phone is on the direct link, a current
                    // device exists and its netStat is not 2; otherwise directDeviceListEnabled
                    // picks between the device list and the select-device step.
                    if (WifiResultsUtil.isDirectLinkConnected() && dev != null && dev.devStatus.netStat != 2) {
                        ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CHOOSE_NETWORK);
                    } else if (GlobalConstant.directDeviceListEnabled) {
                        ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_DEVICE_LIST);
                    } else {
                        ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
                    }
                } else {
                    ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_POWER_NOTICE);
                }
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the whole host activity, ending the add-device flow rather than just
                    // this page.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    public void setupViews() {
        setupBackground();
    }

    /**
     * Called on the poll thread. It reports every device WAUpnpDeviceManager holds at that moment.
     */
    private int countFoundDevices() {
        return WAUpnpDeviceManager.getInstance().getDevices().size();
    }

    private void showSearchResults(final int count, final boolean isLastTime) {
        // Called from the poll thread, so every view change is posted to the main thread; count
        // and isLastTime are captured when posting.
        updateHandler.post(new Runnable() {

            @Override
            public void run() {
                if (count > 0) {
                    String defaultFormat = SkinResourcesUtils.getString("adddevice_Found____devices");
                    String format = defaultFormat;

                    // Example: a count of 1 uses the singular string and a count of 3 the plural,
                    // each filled with the number.
                    if (count == 1) {
                        format = SkinResourcesUtils.getString("adddevice_Found____device");
                    }
                    foundDevicesView.setText(String.format(format, count));
                    foundDevicesView.setVisibility(View.VISIBLE);

                    // Read on the main thread when the runnable runs; if onPause has already
                    // cleared it, only the found text and the isLastTime check apply.
                    if (searchThread != null) {
                        if (confirmButton != null) {
                            // The Confirm layout hides Add Device and the status, and replaces the
                            // found text with the Master Speaker message, filled with the count
                            // and the upper-cased device title.
                            radarView.setCountOfDevices(WAUpnpDeviceManager.getInstance().getDevices());
                            addDeviceButton.setVisibility(View.INVISIBLE);
                            statusView.setVisibility(View.INVISIBLE);

                            String defaultFormat2 = SkinResourcesUtils.getString("Found %s Master %s Speakers (these Master Speakers may have additional Speakers paired.");
                            String format2 = defaultFormat2;

                            if (count == 1) {
                                format2 = SkinResourcesUtils.getString("Found %s Master %s Speaker (these Master Speakers may have additional Speakers paired.");
                            }

                            format2 = String.format(format2, count, SkinResourcesUtils.getString("title_dev_add").toUpperCase());

                            foundDevicesView.setText(format2);
                            confirmButton.setVisibility(View.VISIBLE);
                        }

                        // No internet overrides the Confirm layout just set: Add Device comes
                        // back, Confirm and the found text are cleared, and the no-internet prompt
                        // is shown.
                        if (!isDeviceInternetConnected()) {
                            LogsUtil.log("DIRECT-LINK", "FragEasyLinkNewSearchDevices  phone connected to speaker and speaker is not connected to internet.");

                            if (addDeviceButton != null) {
                                addDeviceButton.setVisibility(View.VISIBLE);
                            }
                            if (confirmButton != null) {
                                confirmButton.setVisibility(View.INVISIBLE);
                            }
                            if (foundDevicesView != null) {
                                foundDevicesView.setText("");
                            }
                            if (noInternetView != null) {
                                noInternetView.setText(SkinResourcesUtils
                                                               .getString("adddevice_The_device_is_not_connected_to_the_Wi_Fi_network_yet__Click__Add_Device__to_connect_it_to_network_"));
                                noInternetView.setVisibility(View.VISIBLE);
                            }
                        } else if (noInternetView != null) {
                            noInternetView.setText("");
                            noInternetView.setVisibility(View.INVISIBLE);
                        }

                        // shouldShowHint adds one to pollCounter on every call and returns true from
                        // the second call on.
                        if (searchThread.shouldShowHint()) {
                            getActivity();
                        }
                    }
                    // isLastTime is true only on the poll thread's timeout round; with devices
                    // found, the activity then closes.
                    if (isLastTime) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                } else {
                    if (searchThread != null) {
                        // Each empty poll counts here and the check turns true from the sixth; six
                        // in a row at 750 ms take about 4.5 s, after which Add Device is shown.
                        // The counter is not reset while this thread lives, so empty polls
                        // separated by found ones add up.
                        if (searchThread.reachedPollLimit()) {
                            foundDevicesView.setText("");
                            foundDevicesView.setVisibility(View.INVISIBLE);
                            setConnectedState(true);
                            if (noInternetView != null) {
                                noInternetView.setText("");
                                noInternetView.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        // After onPause the thread is gone, so a late empty result only hides the
                        // found text.
                        foundDevicesView.setText("");
                        foundDevicesView.setVisibility(View.INVISIBLE);
                    }
                    if (isLastTime) {
                        setConnectedState(true);
                    }
                }
            }
        });
    }

    /**
     * Returns early until initViews has found these views, since the Wi-Fi receiver can call this
     * before onCreateView.
     */
    private void setConnectedState(boolean connected) {
        if (addDeviceButton == null || statusView == null || wifiSettingsButton == null) {
            return;
        }
        if (connected) {
            setWifiHintVisibility(View.VISIBLE);
            addDeviceButton.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
        } else {
            setWifiHintVisibility(View.GONE);
            addDeviceButton.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.INVISIBLE);
        }
        // Both states hide the settings button; callers that want it shown set it after this call.
        wifiSettingsButton.setVisibility(View.INVISIBLE);
    }

    private void setWifiHintVisibility(int visibility) {
        if (wifiHintView == null) {
            return;
        }

        // The placeholder takes the app title; the text is rebuilt on every call, whatever the
        // visibility.
        String defaultFormat = SkinResourcesUtils.getString("adddevice________isn_t_setup_yet_");
        defaultFormat = String.format(defaultFormat, SkinResourcesUtils.getString("app_title"));
        wifiHintView.setText(defaultFormat);
        wifiHintView.setVisibility(visibility);
    }

    private boolean receiverRegistered = false;

    /**
     * The flag stops a second registration of the same receiver and is set only after
     * registerReceiver returns.
     */
    private void registerWifiReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter wifiFilter = new IntentFilter();
        // Besides the platform Wi-Fi and connectivity actions, two app-defined action strings are
        // matched; wifiReceiver compares them with these exact spellings, spaces included.
        wifiFilter.addAction("wifi  connected");
        wifiFilter.addAction("wifi disconnected");
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(wifiReceiver, wifiFilter);
        receiverRegistered = true;
    }

    private void unregisterWifiReceiver() {
        if (!receiverRegistered) {
            return;
        }
        getActivity().unregisterReceiver(wifiReceiver);
    }

    // Refreshes the searching hint every 500 ms, cycling the message index from 0 to 5.
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int i = msg.what;
            String text = searchingText + " \n";
            searchHintView.setText(text + " ...");
            searchHintView.setText(searchingText);
            i++;
            if (i >= 6)
                i = 0;
            // Each handled message schedules the next, so a single sendEmptyMessage keeps the
            // cycle going until removeCallbacksAndMessages.
            sendEmptyMessageDelayed(i, 500);
        }
    };

    private void clearSearchState() {
    }

    // Polls the found device count while Wi-Fi is connected.
    class SearchPollThread extends Thread {

        /**
         * Cleared by stopPolling or by the loop on timeout; read once per round at the end of the
         * loop.
         */
        private boolean running = true;
        private final long pollInterval = 750;
        private long lastSeenTime = 0;
        /**
         * At Long.MAX_VALUE the elapsed time since lastSeenTime cannot reach it, so in practice
         * the loop ends through stopPolling, not through the timeout branch.
         */
        private long timeoutMillis = Long.MAX_VALUE;
        /**
         * Number of empty polls reachedPollLimit lets through before it returns true.
         */
        private final int pollTimeout = 5;
        private long currentTime = 0;
        /**
         * Both counters are advanced only by the runnables that showSearchResults posts to the
         * main thread.
         */
        private AtomicInteger pollCounter = new AtomicInteger(0);
        private AtomicInteger timeoutCounter = new AtomicInteger(0);

        public void stopPolling() {
            running = false;
        }

        public boolean shouldShowHint() {
            // getAndAdd returns the old value: the first call sees 0 and returns false, and every
            // later call returns true.
            return pollCounter.getAndAdd(1) >= 1;
        }

        public boolean reachedPollLimit() {
            // Old value compared with 5: calls one to five return false, the sixth and later true.
            return timeoutCounter.getAndAdd(1) >= pollTimeout;
        }

        @Override
        public void run() {
            super.run();
            pollLoop();
        }

        private void pollLoop() {

            // Reset on every round that still needs Wi-Fi setup, so the timeout measures
            // continuous time with Wi-Fi ready.
            lastSeenTime = System.currentTimeMillis();
            do {
                try {
                    // Sleeping first means the first count comes 750 ms after start; an interrupt
                    // only cuts the sleep short and the round goes on.
                    sleep(pollInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // While Wi-Fi setup is needed, nothing is counted or posted, and the UI stays as
                // onResume and the receiver left it.
                if (WifiResultsUtil.needsWifiSetup()) {
                    lastSeenTime = System.currentTimeMillis();
                } else {
                    currentTime = System.currentTimeMillis();
                    // The timeout round posts one final count with isLastTime true and leaves
                    // through break without waiting for the while check.
                    if (currentTime - lastSeenTime >= timeoutMillis) {
                        int numDev = countFoundDevices();
                        showSearchResults(numDev, true);
                        running = false;
                        break;
                    } else {
                        int numDev = countFoundDevices();
                        showSearchResults(numDev, false);
                    }
                }

            } while (running);
        }
    }

    /**
     * Runs from onCreate to onDestroy, so it can fire while views are absent; setConnectedState
     * and the settings-button check cover that case.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wifi  connected")) {
                setConnectedState(true);
            } else if (action.equals("wifi disconnected")) {
                setConnectedState(false);
                if (wifiSettingsButton != null) {
                    wifiSettingsButton.setVisibility(View.VISIBLE);
                    setWifiHintVisibility(View.VISIBLE);
                }
            }

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The default 0 is WIFI_STATE_DISABLING, not DISABLED, so an intent without the
                // extra changes nothing here.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // Wi-Fi switched off sends the host activity to the no-Wi-Fi step, whatever the
                // search state.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_NOWIFI);
                }
            }
        }
    };

    public void setupBackground() {
        if (rootView == null) {
            return;
        }
        // The colour comes from application resources; the status text is rebuilt afterwards, and
        // nothing happens before the view is inflated.
        int bgColor = WAApplication.instance.getResources().getColor(R.color.varo_search_device_bg);
        rootView.setBackgroundColor(bgColor);
        updateStatusText();
    }

    private void updateStatusText() {
        if (statusView == null) {
            return;
        }

        WifiInfo wifiInfo = WifiResultsUtil.getConnectionInfo();
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        String uiSSID = "";
        if (ssid != null) {
            uiSSID = WAApplication.getSsidDisplayName(ssid);
        }

        // Three placeholders: the upper-cased device title, the SSID display name, then the title
        // again; an SSID shown as Home gives "connected to the Home WiFi network".
        String defaultFormat = SkinResourcesUtils.getString("Please make sure your %s Speakers is powered on. Your phone is connected to the %s WiFi network, so make sure your %s WiFi Speaker System is connected to the same network to connect.");
        String deviceTitle = SkinResourcesUtils.getString("title_dev_add").toUpperCase();
        defaultFormat = String.format(defaultFormat, deviceTitle, uiSSID, deviceTitle);
        statusView.setText(defaultFormat);
    }
}
