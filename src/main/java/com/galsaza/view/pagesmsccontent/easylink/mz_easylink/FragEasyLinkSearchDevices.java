/*
 * Runs the "search for devices" step of the add-device flow: a background thread polls the shared
 * UPnP device manager once a second and posts results to the UI through a main-thread Handler,
 * which also animates a dotted "searching" hint. The UI then shows a found-devices message with a
 * confirm button, or, after repeated empty polls, an Add Device button that routes into a
 * `LinkDeviceAddActivity` step chosen by `GlobalConstant` flags. `onResume` starts a fresh polling
 * thread and `onPause` stops and drops it, so results are only applied while the fragment is in
 * the foreground. A broadcast receiver registered in `onCreate` and unregistered in `onDestroy`
 * reacts to Wi-Fi connect and disconnect actions and sends the flow to the no-Wi-Fi step when
 * Wi-Fi is turned off.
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
import com.galsaza.app.IInitView;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.utils.WifiResultsUtil;
import com.galsaza.view.custom_view.Radar;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.GlobalConstant;

import java.util.concurrent.atomic.AtomicInteger;

public class FragEasyLinkSearchDevices extends FragEasyLinkBackBase implements IInitView {

    /**
     * Kept across `onCreateView` calls so the layout is inflated only once, while `initViews`
     * still re-binds every view field and restarts the dot animation on each call.
     */
    private View rootView = null;
    private Radar radar;
    private TextView searchHintText = null;
    private TextView deviceStatusText = null;
    private DevicesSearchThread searchThread;
    private Button addDeviceButton = null;
    private String searchingHint = null;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private TextView noInternetText = null;
    private RelativeLayout containerLayout = null;
    private TextView hintText = null;
    private TextView descriptionText = null;
    private TextView statusText = null;
    private ImageView iconImage = null;
    private TextView searchResultsText = null;
    private Button wifiSettingButton;
    private Button confirmButton;
    private TextView wifiHintText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Book.ttf");
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.ttf");
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_add_varo, null);
        }

        initViews();
        setListeners();
        refreshView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finished `Thread` cannot be restarted, and `onPause` sets this field to null, so each
        // resume builds a new thread with fresh counters and a new timer.
        if (searchThread == null) {
            searchThread = new DevicesSearchThread();
            searchThread.start();
        }

        // Both branches call `setWifiConnected(false)`, which also hides the settings button. The
        // settings button and Wi-Fi hint must therefore be made visible after that call, as done
        // here.
        if (WifiResultsUtil.needsWifiSetup()) {
            setWifiConnected(false);
            wifiSettingButton.setVisibility(View.VISIBLE);
            setWifiHintVisibility(View.VISIBLE);
        } else {
            setWifiConnected(false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // `stopSearch` only clears a flag, so the thread may finish one more iteration and post
        // one more update. That update sees `searchThread` as null and skips the found-device and
        // give-up handling.
        if (searchThread != null) {
            searchThread.stopSearch();
            searchThread = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the self-rescheduling dot-animation messages and any result Runnables still
        // queued, so none of them touch views after the view is torn down.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterWifiReceiver();
    }

    /**
     * Polls the device count once a second until `stopSearch` is called or the elapsed-time limit
     * is reached. Every UI change is posted through `updateSearchResult`.
     */
    class DevicesSearchThread extends Thread {
        private boolean running = true;
        // 计时起点
        private long checkWifiTime = 0;
        // 找不到设备的最大延时
        private long maxWaitTime = Long.MAX_VALUE;
        // 记录当前时间
        private long currentTime = 0;
        /**
         * Count the calls to the two query methods below. They are never reset, so the counts
         * build up over the whole life of one thread.
         */
        private AtomicInteger showHintTimes = new AtomicInteger(0);
        private AtomicInteger checkCount = new AtomicInteger(0);

        public void stopSearch() {
            running = false;
        }

        /**
         * `getAndAdd` returns the value before the increment, so the first two calls see 0 and 1
         * and return false. From the third call on it returns true.
         */
        public boolean shouldShowHint() {
            return showHintTimes.getAndAdd(1) >= 2;
        }

        /**
         * Returns false for the first five calls (seeing 0 to 4) and true from the sixth. It is
         * called only on zero-device polls, so the give-up UI appears on the sixth empty poll of
         * this thread, counted since the thread began and not necessarily in a row.
         */
        public boolean shouldGiveUp() {
            return checkCount.getAndAdd(1) >= 5;
        }

        @Override
        public void run() {
            super.run();
            checkWifiTime = System.currentTimeMillis();

            while (true) {

                try {
                    // The sleep comes first, so the first result appears about one second after
                    // start. An interrupt is only printed and the loop carries on.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // While Wi-Fi still needs setup, the timer keeps restarting and no result is
                // posted, so the wait limit only counts time spent with Wi-Fi ready.
                if (WifiResultsUtil.needsWifiSetup()) {
                    checkWifiTime = System.currentTimeMillis();
                } else {
                    currentTime = System.currentTimeMillis();

                    // With `maxWaitTime` at `Long.MAX_VALUE`, the elapsed time does not reach the
                    // limit in any realistic interval. Each iteration therefore takes the ordinary
                    // update below with `stopThread` false.
                    if (currentTime - checkWifiTime >= maxWaitTime) {
                        int size = getDeviceCount();
                        updateSearchResult(size, true);
                        running = false;
                        break;
                    }

                    int size = getDeviceCount();
                    updateSearchResult(size, false);
                }

                // The flag is checked after this iteration's work, so a stop takes effect only at
                // the end of the current one-second cycle.
                if (!running) {
                    break;
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor during field setup, so it is bound to the looper of
     * the thread that constructs the fragment. `updateSearchResult` relies on it to move view work
     * off the polling thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            String dots = searchingHint + " \n";

            // Message codes 0 to 5 show one to six dots on a second line under the hint. Any other
            // code shows the hint alone.
            switch (what) {
                case 0:
                    searchHintText.setText(dots + " .");
                    break;

                case 1:
                    searchHintText.setText(dots + " ..");
                    break;

                case 2:
                    searchHintText.setText(dots + " ...");
                    break;

                case 3:
                    searchHintText.setText(dots + " ....");
                    break;

                case 4:
                    searchHintText.setText(dots + " .....");
                    break;

                case 5:
                    searchHintText.setText(dots + " ......");
                    break;

                default:
                    searchHintText.setText(searchingHint);
                    break;
            }

            // The code advances and wraps, so 5 becomes 6 and then 0. The cycle `.` to `......`
            // repeats every 3 seconds (6 × 500 ms) until `onDestroyView` clears the queue.
            what++;
            if (what >= 6) {
                what = 0;
            }
            sendEmptyMessageDelayed(what, 500);
        }
    };

    private int getDeviceCount() {
        // Called on the polling thread. Only the size of the shared manager's device collection is
        // read here.
        return WAUpnpDeviceManager.getInstance().getDevices().size();
    }

    /***
     * Private helper methods
     */

    private void updateSearchResult(final int size, final boolean stopThread) {
        // Called from `DevicesSearchThread`, so all view changes are wrapped in a Runnable and run
        // on the handler's thread.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (size > 0) {
                    // Chooses the plural or singular skin string. For example, size 3 uses the
                    // "devices" key and size 1 uses the "device" key, with the count filled into
                    // the format.
                    String format = SkinResourcesUtils.getString("adddevice_Found____devices");
                    if (size == 1) {
                        format = SkinResourcesUtils.getString("adddevice_Found____device");
                    }
                    searchResultsText.setText(String.format(format, size));
                    searchResultsText.setVisibility(View.VISIBLE);

                    if (searchThread != null) {
                        // Replaces the plain count text with a message filled with the count and
                        // the upper-cased `title_dev_add` string. The radar gets the device list,
                        // and Add Device gives way to Confirm.
                        if (confirmButton != null) {
                            radar.setCountOfDevices(WAUpnpDeviceManager.getInstance().getDevices());
                            addDeviceButton.setVisibility(View.INVISIBLE);
                            deviceStatusText.setVisibility(View.INVISIBLE);
                            String upperCaseTitle = SkinResourcesUtils.getString("title_dev_add").toUpperCase();
                            format = "Found %s Master %s Speakers (these Master Speakers may have additional Speakers paired.";
                            format = SkinResourcesUtils.getString(format);
                            if (size == 1) {
                                format = "Found %s Master %s Speaker (these Master Speakers may have additional Speakers paired.";
                                format = SkinResourcesUtils.getString(format);
                            }
                            format = String.format(format, size, upperCaseTitle);
                            searchResultsText.setText(format);
                            confirmButton.setVisibility(View.VISIBLE);
                        }

                        // If the device has no internet, the found-device state is undone: Add
                        // Device returns, Confirm and the results text are cleared, and a
                        // not-connected explanation is shown.
                        if (isDeviceInternetConnected() == false) {
                            LogsUtil.log("DIRECT-LINK", "FragEasyLinkNewSearchDevices  phone connected to speaker and speaker is not connected to internet.");
                            if (addDeviceButton != null) {
                                addDeviceButton.setVisibility(View.VISIBLE);
                            }
                            if (confirmButton != null) {
                                confirmButton.setVisibility(View.INVISIBLE);
                            }
                            if (searchResultsText != null) {
                                searchResultsText.setText("");
                            }

                            if (noInternetText != null) {
                                noInternetText.setText(SkinResourcesUtils.getString("adddevice_The_device_is_not_connected_to_the_Wi_Fi_network_yet__Click__Add_Device__to_connect_it_to_network_"));
                                noInternetText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (noInternetText != null) {
                                noInternetText.setText("");
                                noInternetText.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Only advances the hint counter; nothing is shown
                        if (searchThread.shouldShowHint() && getActivity() != null) {
                        }
                    }

                    // A final update that still finds devices closes the host activity, the same
                    // as pressing Confirm.
                    if ((stopThread) && (getActivity() != null)) {
                        getActivity().finish();
                    }
                } else {
                    if (searchThread != null) {
                        // After the sixth empty poll, the results and no-internet texts are
                        // cleared and `setWifiConnected(true)` reveals the Add Device button and
                        // status text.
                        if (searchThread.shouldGiveUp()) {
                            // Time out for searching, give up
                            searchResultsText.setText("");
                            searchResultsText.setVisibility(View.INVISIBLE);
                            setWifiConnected(true);
                            if (noInternetText != null) {
                                noInternetText.setText("");
                                noInternetText.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        searchResultsText.setText("");
                        searchResultsText.setVisibility(View.INVISIBLE);
                    }

                    // A final update with no devices also reveals the Add Device controls,
                    // whatever the give-up counter says.
                    if (stopThread) {
                        setWifiConnected(true);
                    }
                }
            }
        });
    }

    /**
     * `true` shows the Wi-Fi hint, the Add Device button and the status text. `false` hides them,
     * with the hint set to GONE and the others to INVISIBLE. The settings button is always hidden.
     * Nothing changes until all three views are bound, so calls made before `initViews` have no
     * effect.
     */
    private void setWifiConnected(boolean status) {
        if ((addDeviceButton != null) && (deviceStatusText != null) && (wifiSettingButton != null)) {
            if (status) {
                setWifiHintVisibility(View.VISIBLE);
                addDeviceButton.setVisibility(View.VISIBLE);
                deviceStatusText.setVisibility(View.VISIBLE);
            } else {
                setWifiHintVisibility(View.GONE);
                addDeviceButton.setVisibility(View.INVISIBLE);
                deviceStatusText.setVisibility(View.INVISIBLE);
            }
            wifiSettingButton.setVisibility(View.INVISIBLE);
        }
    }

    private boolean receiverRegistered = false;

    /**
     * Runs from `onCreate`, before any views exist, which is why the receiver's view updates go
     * through null-guarded helpers. In `onReceive`, only the two custom actions and
     * `WIFI_STATE_CHANGED_ACTION` change anything.
     */
    private void registerWifiReceiver() {
        if (receiverRegistered == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("wifi  connected");
            filter.addAction("wifi disconnected");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Registered on the host activity, so unregistering must use that same activity.
            getActivity().registerReceiver(wifiStateReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(wifiStateReceiver);
        }
    }

    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These literals must match the filter exactly, including the double space in "wifi
            // connected".
            if (action.equals("wifi  connected")) {
                setWifiConnected(true);
            } else if (action.equals("wifi disconnected")) {
                setWifiConnected(false);
                if (wifiSettingButton != null) {
                    wifiSettingButton.setVisibility(View.VISIBLE);
                    setWifiHintVisibility(View.VISIBLE);
                }
            }
            //当有WIFI状态发生变化的时候
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // If the extra is missing, the value falls back to 0. That is not
                // `WIFI_STATE_DISABLED`, so no step change follows.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        //WIFI关闭
                        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                        // Casts the host to `LinkDeviceAddActivity`, so this fragment must be
                        // hosted by that activity.
                        activity.goToStep(LinkDeviceAddActivity.STEPLINK.LINK_NOWIFI);
                        break;
                    default:

                        break;
                }
            }
        }
    };


    @Override
    public void initViews() {
        noInternetText = (TextView) rootView.findViewById(R.id.txt_hint_dev_no_internet);
        searchHintText = (TextView) rootView.findViewById(R.id.txt_search_hint);
        deviceStatusText = (TextView) rootView.findViewById(R.id.txt_hint_dev_status);
        deviceStatusText.setVisibility(View.VISIBLE);
        addDeviceButton = (Button) rootView.findViewById(R.id.btn_dev_add);
        searchResultsText = (TextView) rootView.findViewById(R.id.txt_search_results);
        wifiSettingButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
        // Must be set before the `sendEmptyMessage(0)` below, because every animation frame is
        // built from this string.
        searchingHint = SkinResourcesUtils.getString("adddevice_Searching_for_M_ZO_Wireless_Hi_Fi_System");
        addDeviceButton.setText(SkinResourcesUtils.getString("adddevice_Add_Device"));
        wifiSettingButton.setText(SkinResourcesUtils.getString("adddevice_Settings"));
        // The SSID can be missing at two levels: there may be no connection info, or `getSSID` may
        // return null. Both cases end with an empty network name in the status text.
        WifiInfo wifiInfo = WifiResultsUtil.getConnectionInfo();
        String value = "";
        if (wifiInfo != null) {
            value = wifiInfo.getSSID();
        }

        // getSSID may yield null. getSsidDisplayName is applied only to a non-null value,
        // otherwise an empty name is used.
        if (value != null) {
            value = WAApplication.getSsidDisplayName(value);
        } else {
            value = "";
        }

        String deviceStatusString = SkinResourcesUtils.getString("adddevice_Please_make_sure_your_device_is_powered_up")
                + "."
                + SkinResourcesUtils.getString("adddevice_Your_phone_is_connected_to_____please_make_sure_your_device_is_connected_to_the_same_netwo");
        // `onCreateView` calls `refreshView` right after `initViews`, and its `updateHintText`
        // call rewrites this text with a three-argument message.
        deviceStatusText.setText(String.format(deviceStatusString, value));

        radar = (Radar) rootView.findViewById(R.id.radar);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        confirmButton.setText(SkinResourcesUtils.getString("devicelist_Confirm").toUpperCase());
        wifiHintText = (TextView) rootView.findViewById(R.id.tv_varo_wifi_hint);

        // Starts the dot animation. The handler then re-sends the next frame every 500 ms by
        // itself.
        messageHandler.sendEmptyMessage(0);
        emptyHook();
    }

    @Override
    public void setListeners() {
        initPageView(rootView);
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flags are checked in order. WPS linking wins, then direct linking, and with
                // neither flag set the flow goes to the power notice step.
                if (GlobalConstant.wpsLinkEnabled) {
                    LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                    activity.goToStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
                } else if (GlobalConstant.directLinkEnabled) {
                    DeviceItem deviceItem = WAApplication.instance.currentDevice;
                    // Choosing a network directly requires an active direct-link connection and a
                    // current device whose `netStat` is not 2. Otherwise the flow goes to the
                    // device list or the single-device selection, depending on
                    // `directDeviceListEnabled`.
                    if (WifiResultsUtil.isDirectLinkConnected() && deviceItem != null && deviceItem.devStatus.netStat != 2) {
                        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                        activity.goToStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CHOOSE_NETWORK);
                    } else {
                        if (GlobalConstant.directDeviceListEnabled) {
                            LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                            activity.goToStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_DEVICE_LIST);
                        } else {
                            LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                            activity.goToStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
                        }
                    }
                } else {
                    // Default flow
                    LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                    activity.goToStep(LinkDeviceAddActivity.STEPLINK.LINK_POWER_NOTICE);
                }
            }
        });

        wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This action string is the system Wi-Fi settings screen, the value of
                // `Settings.ACTION_WIFI_SETTINGS`.
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
            }
        });

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    public void refreshView() {
        updateBackground();
    }

    /************************
     * Functional helper and hooks
     *****************************/
    private void emptyHook() {

    }

    /**
     * Public and guarded on `rootView`, so calling it before the first inflate does nothing. It
     * also refreshes the status text with the current network name.
     */
    public void updateBackground() {
        if (rootView != null) {
            rootView.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.varo_search_device_bg));
            updateHintText();
        }
    }

    /**
     * The hint text is rebuilt with the app title on every call, even when the view is being
     * hidden.
     */
    private void setWifiHintVisibility(int visibility) {
        if (wifiHintText != null) {
            String wifiHint = "adddevice________isn_t_setup_yet_";
            wifiHint = SkinResourcesUtils.getString(wifiHint);
            wifiHint = String.format(wifiHint, SkinResourcesUtils.getString("app_title"));
            wifiHintText.setText(wifiHint);
            wifiHintText.setVisibility(visibility);
        }
    }

    /**
     * The English sentence is passed to `SkinResourcesUtils.getString` as its key. The resulting
     * format takes three values: the upper-cased title, the network display name, and the title
     * again.
     */
    private void updateHintText() {
        if (deviceStatusText != null) {
            WifiInfo wifiInfo = WifiResultsUtil.getConnectionInfo();
            String deviceStatusString = "";
            if (wifiInfo != null) {
                deviceStatusString = wifiInfo.getSSID();
            }

            String networkName = "";
            // A null SSID leaves `networkName` empty instead of passing null to
            // `getSsidDisplayName`.
            if (deviceStatusString != null) {
                networkName = WAApplication.getSsidDisplayName(deviceStatusString);
            }


            String upperCaseTitle = SkinResourcesUtils.getString("title_dev_add").toUpperCase();
            deviceStatusString = "Please make sure your %s Speakers is powered on. Your phone is connected to the %s WiFi network, so make sure your %s WiFi Speaker System is connected to the same network to connect.";
            deviceStatusString = SkinResourcesUtils.getString(deviceStatusString);
            deviceStatusString = String.format(deviceStatusString, upperCaseTitle, networkName, upperCaseTitle);
            deviceStatusText.setText(deviceStatusString);

        }
    }

}
