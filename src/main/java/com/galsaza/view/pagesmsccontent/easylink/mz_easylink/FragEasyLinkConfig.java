/*
 * Runs the Wi-Fi setup page that sends the phone's network password to a device through the
 * EasylinkConnector and then waits for that device to appear on the network. initViews reads the
 * connected SSID and any saved password. startConnect saves the password and launches
 * sendEasylinkTask on a new thread, which sends the easylink header, starts a one-second timeout
 * check and starts transmitting. The fragment observes the AndroidEzlinkHandler.a() object: the
 * first DEVICE_ON_LINE notice stops sending, then either opens FragEasyLinkStatusOrSuccess or
 * polls the UPnP device list for up to 40 seconds before moving the hosting LinkDeviceAddActivity
 * to success or failure. The static connector, the timers and the paused, cancelled and
 * deviceFound flags are shared between lifecycle callbacks, timer threads and observer calls.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidwiimusdk.library.smartlinkver2.EasylinkConnector;
import com.androidwiimusdk.library.smartlinkver2.IMuzoEzlinkCallback;
import com.androidwiimusdk.library.smartlinkver2.IProvisionCallback;
import com.androidwiimusdk.library.smartlinkver2.NotifyType;
import com.androidwiimusdk.library.smartlinkver2.matcheasylink.bc18983.ProductType;
import com.skin.SkinResourcesUtils;
import com.galsaza.R;
import com.galsaza.action.DeviceSettingAction;
import com.galsaza.action.ezlink.EzlinkStopHttpProxy;
import com.galsaza.action.log.print_log.LogsUtil;
import com.galsaza.app.IInitView;
import com.galsaza.app.WAApplication;
import com.galsaza.db.LocalWifiPwd;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.utils.ScreenUtil;
import com.galsaza.utils.WifiResultsUtil;
import com.galsaza.view.pagesmsccontent.easylink.CONSTANTS;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.GlobalConstant;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.teleal.cling.android.AndroidEzlinkHandler;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.message.header.EASYLINKHeader;

/**
 * EasyLink config page, where you input password and hit "Connect" to start easylink
 */
public class FragEasyLinkConfig extends FragEasyLinkBackBase implements IInitView, Observer {

    /**
     * Shared static connector. initViews stops any previous one and creates a new one, onResume
     * replaces it after a pause, and onBack and onDestroy stop it and null it. When it is null,
     * sendEasylinkTask transmits no password.
     */
    public static EasylinkConnector easylinkConnector = null;

    private View    rootView           = null;
    private ImageView wifiIcon         = null;
    private TextView wifiNameText    = null;
    private TextView warningText     = null;
    private TextView connectButton   = null;
    private EditText  passwordInput    = null;
    private ToggleButton passwordToggle = null;

    private AnimationDrawable pendingAnimation = null;

    private float   elapsedValue                 = 0f;
    private final float timeoutSeconds              = 60.0f;
    private ImageView successIcon;
    private TextView wpsLink;
    private TextView progressText;
    private ImageView progressImage;
    private AnimationDrawable loadingAnimation;
    private Timer uiTimer;

    /**
     * Set by onPause and cleared by startConnect. While it is set, the one-second send timer calls
     * stopEasylink, and onResume uses it to decide whether a new connector is needed.
     */
    private boolean paused = false;
    private String  ssid   = null;
    private LocalWifiPwd wifiPwdStore = null;

    /**
     * Set only by onBack and cleared in initViews. addDevice and notifyLinkSuccess check it, so a
     * late device-found result does not move an abandoned flow to the success step.
     */
    private boolean cancelled = false;

    /**
     * Runs posted work on the looper of the thread that created the fragment. update and
     * postDeviceFound use it to move work off the observer's calling thread.
     */
    Handler mainHandler = new Handler();

    private IntentFilter wifiStateFilter;
    
    private boolean ready = true;

    Timer checkTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only Wi-Fi on/off changes are listened for. The filter is registered in onResume and
        // unregistered in onPause, so the receiver is active only between those two calls.
        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiPwdStore = new LocalWifiPwd(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
        // Registers for ezlink notices on every resume, because stopEasylink, onBack and onDestroy
        // remove the observer.
        AndroidEzlinkHandler.a().addObserver(this);
        // onPause stopped and released the connector, so a resumed page sends with a new one.
        if (paused) {
            easylinkConnector = new EasylinkConnector(getActivity());
        }
        // When the layout hides the password field, sending starts on every resume with whatever
        // password initViews loaded for the SSID, with no Connect tap.
        if(!GlobalConstant.needPasswordInput)
            startConnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(wifiStateReceiver);

        // Marks the page paused so onResume builds a fresh connector. stopEasylink here also
        // removes the observer and cancels the send timer.
        paused = true;
        stopEasylink();
        hideKeyboard();

        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, but initViews still reruns each
        // time, so listeners, animations and the connector are set up again on a reused view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_config_varo, null);
        }

        initViews();
        setListeners();
        refreshView();
        initPageView(rootView);
        return rootView;
    }

    AnimationDrawable   iconAnimation                             = null;

    /**
     * Resets cancelled, binds the views, creates a new connector and reads the current Wi-Fi. It
     * runs on each onCreateView, before onResume may start sending.
     */
    public void initViews() {

        cancelled = false;

        passwordToggle = (ToggleButton) rootView.findViewById(R.id.pwd_shower);
        wifiIcon = (ImageView) rootView.findViewById(R.id.vimg_wifi_icon);

        wifiNameText = (TextView) rootView.findViewById(R.id.vtxt_wifi_name);

        warningText = (TextView) rootView.findViewById(R.id.vwarningHint);
        warningText.setText(SkinResourcesUtils.getString("adddevice_Please_connect_your_cellphone_with_2_4GHz_Wi_Fi_network__if_a_dual_mode_router_used_please_connect_c"));
        String[] mPicResIdList2 = new String[] { "deviceaddflow_passwordinput_001", "deviceaddflow_passwordinput_004",
                "deviceaddflow_passwordinput_003", "deviceaddflow_passwordinput_old_002" };

        if (null == mPicResIdList2 || mPicResIdList2.length == 0) {
            return;
        }

        // Builds a looping icon from the four skin drawables at 600 ms per frame. It starts only
        // when startConnect runs.
        iconAnimation = createAnimation(mPicResIdList2, 600);
        wifiIcon.setImageDrawable(iconAnimation);

        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        connectButton.setVisibility(View.VISIBLE);
        connectButton.setText(SkinResourcesUtils.getString("adddevice_Connect"));

        passwordInput = (EditText) rootView.findViewById(R.id.edit_router_pwd);
        // 通过代码设置Hint中的字体大小
        SpannableString ss = new SpannableString(SkinResourcesUtils.getString("adddevice_Please_enter_Wi_Fi_password"));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordInput.setHint(new SpannedString(ss));

        // 隐藏密码输入框
        if (!GlobalConstant.needPasswordInput) {
            rootView.findViewById(R.id.vpwd_layout).setVisibility(View.GONE);
        }
        setBackText(rootView, SkinResourcesUtils.getString("adddevice_Cancel"));
        setNextText(rootView, SkinResourcesUtils.getString("adddevice_Next"));
        setTitleText(rootView, SkinResourcesUtils.getString("adddevice_Please_wait"));
        if(GlobalConstant.needPasswordInput) setTitleText(rootView, SkinResourcesUtils.getString("adddevice_Enter_Password").toUpperCase());
        setNextVisible(rootView, false);
        setHeaderVisible(rootView, true);
        // This second setBackText overrides the Cancel label set above, and the
        // setHeaderVisible(false) below overrides the earlier true, so the header ends up hidden.
        setBackText(rootView, SkinResourcesUtils.getString("adddevice_BACK").toUpperCase());
        setBackVisible(rootView, true);

        setHeaderVisible(rootView, false);

        // The field is static, so a connector from an earlier view could still be transmitting. It
        // is stopped before this page creates its own.
        if (easylinkConnector != null) {
            easylinkConnector.stop();
            easylinkConnector = null;
        }

        if(GlobalConstant.needPasswordInput) {
        	rootView.findViewById(R.id.rl_hint).setVisibility(View.VISIBLE);
        }
        
        // This page's own connector. onResume replaces it only after a pause, so the first send
        // uses this one.
        easylinkConnector = new EasylinkConnector(getActivity());

        // 读取当前连接的 Wi-Fi
        WifiInfo wi = WifiResultsUtil.getConnectionInfo();
        if (wi != null) {
            ssid = wi.getSSID();
        }
        // With an SSID known, the field is prefilled from the LocalWifiPwd store and the name is
        // shown through getSsidDisplayName. With no Wi-Fi connection info, both views keep their
        // current text.
        if (ssid != null) {
            String pwd = wifiPwdStore.getPassword(ssid);
            passwordInput.setText(pwd);

            String name = WAApplication.getSsidDisplayName(ssid);
            wifiNameText.setText(name);
        }

        ((TextView) rootView.findViewById(R.id.tv_1)).setText(SkinResourcesUtils.getString("CONNECTING SPEAKER"));
        ((TextView) rootView.findViewById(R.id.tv_2)).setText(SkinResourcesUtils.getString("This should only take a minute."));
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        progressText.setText(SkinResourcesUtils.getString("CONNECTING"));
        
        progressImage = (ImageView) rootView.findViewById(R.id.pb_progress);
        // The cast below requires anim_loading_switch to load as an AnimationDrawable; otherwise
        // it throws ClassCastException.
        progressImage.setImageResource(R.drawable.anim_loading_switch);
        loadingAnimation = (AnimationDrawable) progressImage.getDrawable();
        loadingAnimation.start();
        ScreenUtil.fitToScreen(rootView, connectButton);
    }

    /**
     * Receives results from waitForDevice's poll, which runs on a Timer thread, and handles them
     * on the handler's thread. Message 0 is the 40-second timeout.
     */
    private Handler resultHandler      = new Handler() {

                                           @Override
                                           public void handleMessage(Message msg) {
                                               super.handleMessage(msg);
                                               switch (msg.what) {
                                                   case 0:
                                                       // fail
                                                       ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_FAILED);
                                                       break;
                                                   case 1:
                                                       // Success
                                                       if (pendingAnimation != null) {
                                                           pendingAnimation.stop();
                                                       }
                                                       ready = true;
                                                       successIcon.setBackgroundResource(R.drawable.deviceaddflow_addsucess_001);
                                                       connectButton.setText(SkinResourcesUtils.getString("adddevice_Connect"));
                                                       String devName = "";
                                                       DeviceItem item = ((LinkDeviceAddActivity) getActivity()).getLinkedDevice();
                                                       if (item != null) {
                                                           devName = item.deviceName;
                                                           // A blank name, or one equal to the SSID name, falls
                                                           // back to ssidName; for example, deviceName "  "
                                                           // shows ssidName. With no linked device, devName
                                                           // stays empty and no color span is added.
                                                           if (item.deviceName.trim().length() == 0 || item.deviceName.equals(item.ssidName)) {
                                                               devName = item.ssidName;
                                                           }
                                                       }
                                                       String retValue = SkinResourcesUtils.getString("SUCCESS\n\nYou've connected to speaker:\n") + devName;
                                                       warningText.setText(retValue);
                                                       if (devName.length() > 0) {
                                                           try {
                                                               SpannableStringBuilder str = new SpannableStringBuilder(warningText
                                                                       .getText().toString());
                                                               ForegroundColorSpan span = new ForegroundColorSpan(WAApplication.instance
                                                                       .getResources().getColor(R.color.song_title_fg));
                                                               String title = SkinResourcesUtils.getString("SUCCESS\n\nYou've connected to speaker:\n");
                                                               // The colored span covers exactly the appended name
                                                               // because the text was built as title plus devName.
                                                               // A 40-character title with devName "Kitchen" gives
                                                               // a span from 40 to 47.
                                                               int pos1 = title.length();
                                                               int pos2 = title.length() + devName.length();
                                                               str.setSpan(span, pos1, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                               warningText.setText(str);

                                                           } catch (Exception e) {
                                                           }
                                                       }

                                                       new Handler().postDelayed(new Runnable() {
                                                           @Override
                                                           public void run() {

                                                               FragEasyLinkConfig.this.setNextVisible(rootView, true);
                                                           }
                                                       }, 1000);
                                                       break;
                                               }
                                           }

                                       };

    public void setListeners() {

        // Connect runs the same startConnect that onResume calls automatically when no password
        // input is needed.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConnect();
            }
        });

        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                hideKeyboard();

                // Checked shows the password as plain text and unchecked masks it. Afterwards,
                // focus returns to the field with the cursor at the end of its text.
                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                passwordInput.requestFocus();
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }

        });

        if (wpsLink != null) {
            wpsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
                }
            });
        }
    }

    private void startConnect() {
        paused = false;

        // The typed password is saved under the current SSID before sending, so initViews and the
        // Wi-Fi receiver can prefill it later. With no SSID, nothing is stored.
        String ssidPwd = passwordInput.getText().toString();
        if (ssid != null) {
            wifiPwdStore.savePassword(ssid, ssidPwd);
        }

        hideKeyboard();
        // Sending runs on its own thread, while the UI changes below happen at once on the calling
        // thread.
        startSending();

        iconAnimation.setOneShot(false);
        iconAnimation.start();
        connectButton.setText(SkinResourcesUtils.getString("adddevice_Connecting___"));

        // Disabling Connect blocks a second start while sending. Only the Wi-Fi receiver
        // re-enables it, on a Wi-Fi enabled broadcast.
        connectButton.setEnabled(false);
        connectButton.setClickable(false);
        if (passwordInput.isFocusable()) {
            passwordInput.setFocusable(false);
        }
    }

    public void refreshView() {
        setTextColorsBlack();
        hideConnectViews();
    }

    public void hideConnectViews() {
        if (rootView == null) {
            return;
        }

        // The Wi-Fi icon and network name are hidden in both modes, even though initViews filled
        // them in.
        wifiIcon.setVisibility(View.GONE);
        wifiNameText.setVisibility(View.GONE);
        // The Connect button stays when the page asks for the password itself.
        if (!GlobalConstant.needPasswordInput) {
            connectButton.setVisibility(View.GONE);
        }

    }

    private AnimationDrawable createAnimation(String[] mPicResIdList, int frameDuration) {
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < mPicResIdList.length; i++) {
            // A frame name with no drawable in the current skin is skipped, so the animation can
            // have fewer frames than names. If none are found, it stays empty.
            Drawable frame = SkinResourcesUtils.getDrawable(WAApplication.instance, 0, mPicResIdList[i]);
            if (frame != null)
                animation.addFrame(frame, frameDuration);
        }
        return animation;
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }

            // A missing extra reads as 0, which is WIFI_STATE_DISABLING. That value falls to the
            // default branch and changes nothing.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

            switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                    // Connect is disabled while Wi-Fi is off, so a send cannot be started from the
                    // button without a network.
                    if (connectButton.isEnabled()) {
                        connectButton.setEnabled(false);
                    }
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    if (!connectButton.isEnabled()) {
                        connectButton.setEnabled(true);
                    }
                    // Once Wi-Fi is back, the SSID and saved password are reloaded because the
                    // phone may have joined a different network. A null connection info keeps the
                    // previous SSID.
                    WifiInfo ai = WifiResultsUtil.getConnectionInfo();
                    if (ai != null) {
                        ssid = ai.getSSID();
                        if (ssid != null) {
                            String pwd = wifiPwdStore.getPassword(ssid);

                            passwordInput.setText(pwd);
                            String name = WAApplication.getSsidDisplayName(ssid);
                            wifiNameText.setText(name);
                        }
                    }
                    break;

                default:
                    // Do nothing
                    break;
            }
        }
    };

    private void setTextColorsBlack() {
        wifiNameText.setTextColor(Color.BLACK);
        warningText.setTextColor(Color.BLACK);
    }



    @Override
    public void onDestroy() {
        // Teardown stops observing, stops the shared connector, the send timer and the device
        // poll, and then calls restoreDeviceSearch. checkTimeout and waitForDevice also call
        // restoreDeviceSearch once easylink sending ends.
        AndroidEzlinkHandler.a().deleteObserver(this);
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
        if (easylinkConnector != null) {
            easylinkConnector.stop();
            easylinkConnector = null;
        }
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        WAApplication.instance.searchManager.getSearcher().restoreDeviceSearch();
        super.onDestroy();
    }

    @Override
    public void onBack() {
        super.onBack();
        AndroidEzlinkHandler.a().deleteObserver(this);
        // cancelled is set first, so a poll or success path still in flight returns early instead
        // of advancing the activity after the back press.
        cancelled = true;
        stopEasylink();
        hideKeyboard();
        if (easylinkConnector != null) {
            easylinkConnector.stop();
            easylinkConnector = null;
        }
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
        if (getActivity() != null) {
            // Leaves the page by popping the fragment back stack. The pop is skipped when no
            // activity is attached.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onNext() {
        super.onNext();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened for the password field when the input method reports itself
        // active.
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    Timer          searchTimer  = null;

    private void startSending() {
        new Thread(sendEasylinkTask).start();

    }

    /**
     * Set by sendEasylinkTask when sending starts. checkTimeout measures CONSTANTS.MAX_DURATION
     * from this time.
     */
    long startTime = 0L;

    final Runnable sendEasylinkTask = new Runnable() {
                                        @Override
                                        public void run() {
                                            // A timer from an earlier send is cancelled first, so
                                            // only one timeout check runs per send.
                                            if (searchTimer != null) {
                                                searchTimer.cancel();
                                            }
                                            LogsUtil.info("EZLINK", "开始发 ssdp:easylink");
                                            // The easylink header goes out before the connector
                                            // starts, and startTime is taken just after it, so the
                                            // timeout counts from the start of this attempt.
                                            sendEasylinkHeader();
                                            
                                            startTime = System.currentTimeMillis();
                                            searchTimer = new Timer();
                                            // Ticks every second from now. While paused it stops
                                            // sending, and each tick checks the timeout. The tick
                                            // that times out cancels this timer through
                                            // stopEasylink, so checkTimeout's retry runs once per
                                            // send.
                                            searchTimer.scheduleAtFixedRate(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    if (paused) {
                                                        stopEasylink();
                                                    }
                                                    checkTimeout();
                                                }
                                            }, 0, 1000);
                                            // deviceFound is reset for each send, so update
                                            // accepts the first DEVICE_ON_LINE notice of this
                                            // attempt and ignores later ones.
                                            deviceFound.set(false);
                                            String pwd = passwordInput.getText().toString();
                                           if(null != easylinkConnector) {
                                        	   // The product type decides which callback the
                                        	   // connector reports through. ALIBABA uses
                                        	   // IProvisionCallback, whose messages are ignored,
                                        	   // and MAINMUZO uses IMuzoEzlinkCallback. Both pass
                                        	   // the result map to a() on AndroidEzlinkHandler.a(),
                                        	   // the object this fragment observes.
                                        	   if(GlobalConstant.alibabaProvision) {
                                        		   easylinkConnector.setProductType(ProductType.ALIBABA);
                                        		   easylinkConnector.setProvisionCallback(new IProvisionCallback() {
														
														@Override
														public void onMessage(String message) {
														}
														
														@Override
														public void onResult(Map newts) {
															AndroidEzlinkHandler.a().a(newts);
														}
													});
                                        	   }else {
                                        		   easylinkConnector.setProductType(ProductType.MAINMUZO);
                                        		   easylinkConnector.setEzlinkCallback(new IMuzoEzlinkCallback() {
													
													@Override
													public void onResult(Map newts) {
														AndroidEzlinkHandler.a().a(newts);
													}
												});
                                        	   }
                                        	   LogsUtil.info("EZLINK", "开始发密码");
                                        	  // Transmits the field's current password. With no
                                        	  // connector nothing is sent, and only the timeout
                                        	  // check keeps running.
                                        	  easylinkConnector.startTransmit(pwd);
                                           }
                                        }
                                    };

    /**
     * Runs on the send timer's thread every second. Once the time since startTime passes
     * CONSTANTS.MAX_DURATION, it restores device search, stops sending, shows a timeout toast if
     * an activity is attached, and asks for LINK_RETRY.
     */
    private void checkTimeout() {
        if (System.currentTimeMillis() - startTime > CONSTANTS.MAX_DURATION) {
            LogsUtil.info("EZLINK", "MAX_DURATION 超时 停止发  ssdp:easylink  ，恢复 ssdp:wiimudevice");
            WAApplication.instance.searchManager.getSearcher().restoreDeviceSearch();
            stopEasylink();
            if (getActivity() != null) {
                String msg = SkinResourcesUtils.getString("adddevice_Wi_Fi_Setup_Timeout");
                WAApplication.instance.showToast(getActivity(), true, msg);
            }
            retryLink();
        }
    }

    private void retryLink() {
        if (getActivity() != null) {
            hideKeyboard();

            // The retry step is requested only when the host is a LinkDeviceAddActivity; otherwise
            // only the keyboard is hidden.
            if (getActivity() instanceof LinkDeviceAddActivity) {
                ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_RETRY);
            }
        }
    }

    /**
     * Guards update against duplicate DEVICE_ON_LINE notices. It is reset per send in
     * sendEasylinkTask and set when the first notice is handled.
     */
    private AtomicBoolean deviceFound = new AtomicBoolean(false);

    @Override
    public synchronized void update(Observable observable, Object data) {
        if (data instanceof AndroidEzlinkHandler.NotifyItem) {
            AndroidEzlinkHandler.NotifyItem notifyItem = (AndroidEzlinkHandler.NotifyItem) data;
            NotifyType type = notifyItem.a();
            boolean found = deviceFound.get();
            // Only DEVICE_ON_LINE is handled; other notice types, and data that is not a
            // NotifyItem, are ignored.
            if (type == NotifyType.DEVICE_ON_LINE && found == false) {
            	Map<String, String> map = notifyItem.b();
            	String uuid = map.get("UUID");
            	String devip = map.get("IP");
            	deviceFound.set(true);
            	// stopEasylink also removes this observer, so no further notices arrive until
            	// onResume registers it again.
            	stopEasylink();
                LogsUtil.info("EZLINK", "收到设备IP，关闭  uitimer");
                if (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
                EzlinkStopHttpProxy.send(devip);
                // With easylinkStatusPage set, the status fragment receives the IP and UUID and
                // takes over. Otherwise, this page waits for the device itself through
                // waitForDevice.
                if(GlobalConstant.easylinkStatusPage) { //简单流程，进入状态页
                	mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
						FragEasyLinkStatusOrSuccess status = new FragEasyLinkStatusOrSuccess();
						status.setDeviceIp(devip);
						status.setDeviceUuid(uuid);
						((LinkDeviceAddActivity) getActivity()).showFragment(status, true);
						}
					});
                }else { //完整流程，40s等待设备上线
                	postDeviceFound(devip, uuid);
                }
            }
        }
    };

    /**
     * Holds the UUID with the uuid: prefix. waitForDevice writes it, and its property callback
     * reads it when building the DeviceItem.
     */
    String deviceUuid = "";

    /**
     * Posting moves waitForDevice off the observer's calling thread onto mainHandler's thread,
     * which starts the property request and the poll timer.
     */
    private void postDeviceFound(final String ip, final String uuid) {
        Runnable addDeviceTask = new Runnable() {
            @Override
            public void run() {
                waitForDevice(ip, uuid);
            }
        };
        mainHandler.post(addDeviceTask);
    }

    final void postRetry() {
        if(cancelled || mainHandler == null) {
            return;
        }
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_RETRY);
            }
        });
    }

    private void addDeviceAsync(DeviceItem item) {
        if (cancelled) {
            return;
        }

        ((LinkDeviceAddActivity) getActivity()).setLinkedDevice(item);
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_SUCCESS);
                }
            });
        }
    }

    /**
     * Two checks run side by side. A property request adds a master DeviceItem for the IP to
     * deviceCache on success, while a poll waits for the UPnP manager to list the same device.
     */
    private void waitForDevice(final String ip, final String uuid) {
        LogsUtil.info("EZLINK", "收到设备的IP后，切换为 ssdp:wiimudevice   " + uuid);
        WAApplication.instance.searchManager.getSearcher().restoreDeviceSearch();
        // The UUID gets a uuid: prefix unless it already contains one: "abc" becomes "uuid:abc",
        // and "uuid:abc" stays as it is.
        if(!uuid.contains("uuid:")) {
        	deviceUuid = "uuid:" + uuid;
        }else {
        	deviceUuid = uuid;
        }
        DeviceSettingAction.getDeviceProperty(ip, new DeviceSettingAction.IDevicePropertyRequest() {
            @Override
            public void onSuccess(String result, DeviceProperty deviceProperty) {
                DeviceItem item = new DeviceItem();
                item.uuid = deviceUuid;
                item.ip = ip;
                item.role = "master";
                item.devProperty = deviceProperty;
                item.ssidName = deviceProperty.ssid;
                item.deviceName = deviceProperty.deviceName;
                // netStat must be a decimal string for Integer.parseInt; any other text makes it
                // throw NumberFormatException inside this callback.
                item.devStatus.netStat = Integer.parseInt(deviceProperty.netStat);
                LogsUtil.info("EZLINK", "设备直接上线，添加到列表 ");
                WAApplication.deviceCache.addDevice(item);
            }

            // A failed property request adds nothing to the cache; the poll below still decides
            // between success and timeout.
            @Override
            public void onFailure(Throwable error) {

            }
        });

        final long startedAt = System.currentTimeMillis();
        final Timer timer = new Timer();
        // Kept so that onDestroy cancels a wait still polling when the page goes away.
        checkTimer = timer;
        // Polls every 2000 ms starting now. Once more than 40000 ms have passed, after about 20
        // polls, it stops and sends message 0 so resultHandler moves to LINK_FAILED.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (System.currentTimeMillis() - startedAt > 40000L) {
                    LogsUtil.info("EZLINK", "MAX_CHECKING_DURATION  超时");
                    timer.cancel();
                    resultHandler.sendEmptyMessage(0);
                    return;
                }

                // Uses the same normalization as deviceUuid, so a raw UUID "abc" is looked up as
                // "uuid:abc".
                String u = uuid.contains("uuid:") ? uuid : ("uuid:" + uuid);
                LogsUtil.debug("EZLINK", "devUUID: " + uuid + " uuid: " + u);
                DeviceItem item = WAUpnpDeviceManager.getInstance().getDeviceByUuid(u);

                // A match needs both the UUID and the IP from the notice. A device listed under
                // the UUID with another IP keeps the poll running.
                if (item != null && item.ip.equals(ip)) {
                    timer.cancel();
                    LogsUtil.info("EZLINK", "设备上线了 connected  " + item.ssidName);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    addDevice(item);
                }
                // Device search is restored on every tick, including the one that found the
                // device.
                WAApplication.instance.searchManager.getSearcher().restoreDeviceSearch();
            }
        }, 0l, 2000l);

    }

    /**
     * Records the linked device on the activity, which resultHandler reads back through
     * getLinkedDevice, then requests the success step unless the flow was cancelled.
     */
    private void addDevice(DeviceItem item) {

        if (cancelled) {
            return;
        }

        ((LinkDeviceAddActivity) getActivity()).setLinkedDevice(item);
        notifyLinkSuccess();
    }

    /**
     * Checks cancelled again because this can be reached from the poll's timer thread after
     * onBack.
     */
    private void notifyLinkSuccess() {

        if (cancelled) {
            return;
        }

        ((LinkDeviceAddActivity) getActivity()).goToStep(LinkDeviceAddActivity.STEPLINK.LINK_SUCCESS);
    }

    /**
     * With no UPnP service, no header is sent. Otherwise, a new EASYLINKHeader is passed to a() on
     * the service's b() result.
     */
    private void sendEasylinkHeader() {
    	AndroidUpnpService service = WAApplication.instance.upnpService;
        if (service != null) {
            service.b().a(new EASYLINKHeader());
        }
    }

    private void stopEasylink() {
    	// Called from onPause, onBack, the send timer and update, on the UI thread or a timer
    	// thread. Removing the observer here stops notices until onResume adds it back.
    	AndroidEzlinkHandler.a().deleteObserver(this);
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        // The connector is stopped and released but the static reference is kept; only initViews,
        // onBack and onDestroy null it, and onResume replaces it.
        if(easylinkConnector != null) {
        	easylinkConnector.stop();
        	easylinkConnector.stopSending();
        	easylinkConnector.stopListening();
        	easylinkConnector.release();
        }
    }
}
