/*
 * Shows the Wi-Fi password step of device linking. It reads the phone's current SSID and fills in
 * the password saved for it in LocalWifiPwd. On Connect it saves what was typed, passes it to
 * LinkDeviceAddActivity through setRouterPassword and moves on to the WPS step. While resumed, a
 * receiver follows Wi-Fi state, disabling Connect when Wi-Fi goes off and refreshing the SSID and
 * saved password when it comes on. A static EasylinkConnector is released and recreated on each
 * initViews call and released again in onDestroy, and the fragment registers as an Observer on
 * AndroidEzlinkHandler.a() in onCreate and removes itself in onDestroy.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidwiimusdk.library.smartlinkver2.EasylinkConnector;
import com.skin.SkinResourcesUtils;
import com.galsaza.R;
import com.galsaza.app.WAApplication;
import com.galsaza.db.LocalWifiPwd;
import com.galsaza.utils.ScreenUtil;
import com.galsaza.utils.WifiResultsUtil;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.android.AndroidEzlinkHandler;

public class WifiPasswordFragment extends FragEasyLinkBackBase implements Observer {
    private View rootView = null;
    private TextView wifiNameView = null;
    private TextView warningHint = null;
    private TextView connectButton = null;
    private EditText passwordEdit = null;
    private TextView noticeView = null;
    private ToggleButton passwordToggle = null;
    private AnimationDrawable loadingAnimation = null;
    private String ssid = null;
    private LocalWifiPwd passwordStore = null;
    /**
     * Static, so one connector is shared across instances; whoever creates a new one releases the
     * previous one first.
     */
    public static EasylinkConnector smartLinkClient;
    /**
     * Holds only WIFI_STATE_CHANGED_ACTION; built in onCreate, registered in onResume and
     * unregistered in onPause.
     */
    private IntentFilter wifiIntentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        AndroidEzlinkHandler.a().addObserver(this);
        // Needs the activity, so it is built here, once the fragment is attached.
        passwordStore = new LocalWifiPwd(getActivity());
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                // Connect is disabled while Wi-Fi is off; states other than DISABLED and ENABLED
                // leave it as it is.
                if (connectButton.isEnabled()) {
                    connectButton.setEnabled(false);
                }
            } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                if (!connectButton.isEnabled()) {
                    connectButton.setEnabled(true);
                }
                // With no connection info the old ssid stays; a null SSID clears the field, so a
                // later Connect skips saving. Otherwise the new ssid keys the password lookup.
                WifiInfo wifiInfo = WifiResultsUtil.getConnectionInfo();
                if (wifiInfo == null) {
                    return;
                }
                ssid = wifiInfo.getSSID();
                if (ssid == null) {
                    return;
                }
                String savedPwd = passwordStore.getPassword(ssid);
                passwordEdit.setText(savedPwd);
                String uiSSID = WAApplication.getSsidDisplayName(ssid);
                wifiNameView.setText(uiSSID);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the receiver acts only while the page is in front and its views
        // exist.
        getActivity().registerReceiver(wifiStateReceiver, wifiIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(wifiStateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Kept across onCreateView calls; initPageView runs last, after the views are found
            // and bound.
            rootView = inflater.inflate(R.layout.frag_link_input_pwd_varo, null);
        }
        initViews();
        bindListeners();
        setupViews();
        initPageView(rootView);
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initViews() {
        passwordToggle = (ToggleButton) rootView.findViewById(R.id.pwd_shower);
        wifiNameView = (TextView) rootView.findViewById(R.id.vtxt_wifi_name);
        warningHint = (TextView) rootView.findViewById(R.id.vwarningHint);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_router_pwd);
        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        connectButton.setVisibility(View.VISIBLE);
        connectButton.setText(SkinResourcesUtils.getString("adddevice_Next"));
        SpannableString ss = new SpannableString(SkinResourcesUtils.getString("adddevice_Please_enter_Wi_Fi_password"));
        // Size 13 with dip set to true gives the hint a fixed 13 dp size over the whole string,
        // leaving typed text unchanged.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
        ss.setSpan(ass, 0, ss.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        passwordEdit.setHint(new SpannedString(ss));
        // Later calls override earlier ones: the back text ends upper-cased, the back button ends
        // hidden and the title stays shown.
        setBackText(rootView, SkinResourcesUtils.getString("adddevice_BACK"));
        setNextText(rootView, SkinResourcesUtils.getString("adddevice_Next"));
        setTitleText(rootView, SkinResourcesUtils.getString("adddevice_Wi_Fi_Info").toUpperCase());
        setNextVisible(rootView, false);
        setBackVisible(rootView, true);
        connectButton.setText(SkinResourcesUtils.getString("login").toUpperCase());
        setBackText(rootView, SkinResourcesUtils.getString("adddevice_BACK").toUpperCase());
        setTitleVisible(rootView, true);
        setBackVisible(rootView, false);
        TextView tip1 = (TextView) rootView.findViewById(R.id.tip1);
        if (tip1 != null) {
            tip1.setText(SkinResourcesUtils.getString("WIFI LOGIN").toUpperCase());
        }
        TextView tip2 = (TextView) rootView.findViewById(R.id.tip2);
        if (tip2 != null) {
            tip2.setText(SkinResourcesUtils.getString("adddevice_SELECT_NETWORK").toUpperCase());
        }
        TextView tv_label1 = (TextView) rootView.findViewById(R.id.tv_label1);
        if (tv_label1 != null) {
            tv_label1.setText(SkinResourcesUtils.getString("SHOW PASSWORD"));
        }
        // This is the last text set on connectButton, so this is the one shown.
        connectButton.setText(SkinResourcesUtils.getString("Connect"));
        // The previous connector, possibly created by another instance, is released before a new
        // one is bound to this activity.
        if (smartLinkClient != null) {
            smartLinkClient.release();
            smartLinkClient = null;
        }
        smartLinkClient = new EasylinkConnector(getActivity());
        WifiInfo wifiInfo = WifiResultsUtil.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        // When known, ssid keys the saved-password lookup and supplies the display name; otherwise
        // both views keep their current text.
        if (ssid != null) {
            String savedPwd = passwordStore.getPassword(ssid);
            passwordEdit.setText(savedPwd);
            String uiSSID = WAApplication.getSsidDisplayName(ssid);
            wifiNameView.setText(uiSSID);
        }
        ScreenUtil.fitToScreen(rootView, connectButton);
    }

    @Override
    public void onDestroy() {
        AndroidEzlinkHandler.a().deleteObserver(this);
        AndroidEzlinkHandler.a().deleteObserver(this);
        // Releases and clears the shared connector before the base class teardown.
        if (smartLinkClient != null) {
            smartLinkClient.release();
            smartLinkClient = null;
        }
        super.onDestroy();
    }

    public void bindListeners() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved under the current ssid before navigating, so this page refills it on the
                // same network later; with a null ssid the password is only passed on.
                String pwd = passwordEdit.getText().toString();
                if (ssid != null) {
                    passwordStore.savePassword(ssid, pwd);
                }
                ((LinkDeviceAddActivity) getActivity()).setRouterPassword(pwd);
                ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
            }
        });
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();
                // Toggles between visible and hidden password input; focus and the caret are then
                // put back at the end of the text.
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordEdit.requestFocus();
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
    }

    public void setupViews() {
        applyTextColors();
        applyTheme();
    }

    public void applyTheme() {
        if (rootView == null) {
            return;
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() != null) {
            // After the base handling, the fragment back stack is popped, returning to the
            // previous fragment.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null & inputMethodManager.isActive()) {
            // HIDE_NOT_ALWAYS hides the keyboard unless the user explicitly forced it open.
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public synchronized void update(Observable observable, Object data) {

    }

    private void applyTextColors() {
        // Runs from setupViews after initViews, so wifiNameView has already been found.
        wifiNameView.setTextColor(Color.BLACK);
        if (warningHint != null) {
            warningHint.setTextColor(Color.BLACK);
        }
    }
}
