/*
 * Drives the account-login step of device setup inside a WebView. onResume runs startLoginFlow
 * once, which posts message 1 to handler. The handler builds the authorization URL from
 * profileInfo, or, when profileInfo is null, jumps straight to FragAmazonAlexaLoginFailed.
 * LoginWebViewClient controls the loading overlay and either reads the code from the redirect URL
 * or injects script that returns the page HTML through the local_obj bridge to handleLoginResult.
 * setDataInfo, setProfileInfo and the two route flags must be called before the fragment resumes,
 * because startLoginFlow does nothing without dataInfo.device.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.FontUtil;
import com.skin.SkinResourcesUtils;
import com.galsaza.R;
import com.galsaza.action.log.print_log.LogsUtil;
import com.galsaza.app.IInitView;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.amazon.AmazonLoginInfo;
import com.galsaza.view.pagesmsccontent.FragTabUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.settinginfo.FragFabriqDevSettingInfo;

import config.AppConfig;
import config.GlobalConstant;
import config.GlobalUIConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Amazon login in a WebView and picks up the authorization code. It reads the code from
 * the redirect URL when GlobalConstant.amazonCodeFromRedirect is set, and otherwise from the page
 * HTML. It then hands the code to FragAmazonAlexaLoginFailed. Each navigation step depends on
 * fromLinkActivity and fromFabriqSettings.
 */
public class FragAmazonAlexaLogin extends FragEasyLinkBackBase implements IInitView {
    public View rootView = null;
    public Resources resources = null;
    TextView titleView;
    Button prevButton;
    Button nextButton;
    public View headerView;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingImage = null;
    private TextView loadingText = null;
    private WebView webView = null;
    WebSettings webSettings = null;
    TextView refreshView;
    /**
     * Null until a code is read, either from a redirect URL or from the page JSON, and then handed
     * to the next fragment.
     */
    AmazonLoginInfo loginInfo = null;
    DataInfo dataInfo = null;
    /**
     * Together with fromFabriqSettings this selects the navigation route. The link-activity route
     * is checked first wherever both flags are tested.
     */
    private boolean fromLinkActivity = false;
    private boolean fromFabriqSettings = false;
    AlexaProfileInfo profileInfo = null;
    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment. The
     * bridge posts here so that page results are handled on that thread and not on the WebView's
     * script thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                // With no profile there is nothing to build a URL from, so the flow skips the web
                // page and opens the next page with null login and profile data.
                if (profileInfo == null) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    FragAmazonAlexaLoginFailed frag = new FragAmazonAlexaLoginFailed();
                    frag.setDataInfo(dataInfo);
                    frag.setLoginInfo(null);
                    frag.setProfileInfo(null);
                    frag.setFromLinkActivity(isFromLinkActivity());
                    if (isFromLinkActivity()) {
                        LinkDeviceAddActivity mActivity = (LinkDeviceAddActivity) getActivity();
                        mActivity.showFragment(frag, true);
                    } else {
                        if (isFromFabriqSettings()) {
                            FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                        } else {
                            FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                        }
                    }
                } else {
                    String url = "";
                    // The scope_data parts below are a percent-encoded JSON object,
                    // {"alexa:all":{"productID":"<productId>","productInstanceAttributes":{"deviceSerialNumber":"<serialNumber>"}}}.
                    url = String.format("https://www.amazon.com/ap/oa?client_id=%s", profileInfo.clientId);
                    url = url + "&scope=alexa%3Aall&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22";
                    url = url + profileInfo.productId;
                    url = url + "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22";
                    url = url + profileInfo.serialNumber;
                    // response_type=code asks for an authorization code. redirect_uri is appended
                    // last, so the redirect value ends the URL.
                    url = url + "%22%7D%7D%7D&response_type=code&redirect_uri=";
                    try {
                        // The stored redirect URI is decoded before it is appended, so it goes
                        // into the URL in plain form. UTF-8 is always supported, so the catch does
                        // not run in practice.
                        url = url + URLDecoder.decode(profileInfo.redirectUri, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    LogsUtil.log("AMAZON-ALEXA", "FragAmazonAlexaLogin url:  " + url);
                    // loadUrl starts the navigation that LoginWebViewClient observes from here on.
                    webView.loadUrl(url);
                }
            } else if (msg.what == 2) {

            }
        }
    };
    /**
     * Keeps later resumes, such as returning from another screen, from reloading the login page.
     * Only the refresh view restarts it after the first time.
     */
    private boolean firstResume = true;
    /**
     * Set by onPageStarted when the overlay is already showing. onPageFinished hides the overlay
     * only while this is true.
     */
    public boolean loadingPending = false;
    /**
     * Marks that the overlay has been shown. Once true, onPageStarted stops re-showing it and only
     * sets loadingPending.
     */
    public boolean loadingShown = false;

    /**
     * Must be set before the first resume, because startLoginFlow returns early without dataInfo
     * and its device. Every navigation here also uses dataInfo.containerId.
     */
    public void setDataInfo(DataInfo d) {
        dataInfo = d;
    }

    public void setFromLinkActivity(boolean b) {
        fromLinkActivity = b;
    }

    public boolean isFromLinkActivity() {
        return fromLinkActivity;
    }

    public void setFromFabriqSettings(boolean b) {
        fromFabriqSettings = b;
    }

    public boolean isFromFabriqSettings() {
        return fromFabriqSettings;
    }

    /**
     * May stay null; the handler then skips the web login and moves on.
     */
    public void setProfileInfo(AlexaProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls. initViews still runs each time and
        // installs a new WebViewClient.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_login, null);
        }
        initViews();
        setListeners();
        refreshView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after startLoginFlow returns. startLoginFlow only posts a message,
        // so the URL loads later on the handler's thread.
        if (firstResume) {
            startLoginFlow();
            firstResume = false;
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.id_header);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.vlayout);
        loadingImage = (ImageView) rootView.findViewById(R.id.iv_loading);
        loadingText = (TextView) rootView.findViewById(R.id.txt_loading);
        prevButton = (Button) rootView.findViewById(R.id.veasy_link_prev);
        refreshView = (TextView) rootView.findViewById(R.id.tv_refresh);
        // The loading image's background must be an AnimationDrawable, or this cast throws.
        // setOneShot(false) makes it loop until the overlay is hidden.
        AnimationDrawable ad = (AnimationDrawable) loadingImage.getBackground();
        ad.setOneShot(false);
        ad.start();
        webView = (WebView) rootView.findViewById(R.id.id_webView);
        webSettings = webView.getSettings();
        // JavaScript must be enabled for the injected showSource call to run in non-redirect mode.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // A new client on each initViews call also starts with codeHandled false and retryCount 0.
        webView.setWebViewClient(new LoginWebViewClient());
        InJavaScriptLocalObj bridge = new InJavaScriptLocalObj();
        bridge.owner = this;
        // The name "local_obj" must match the window.local_obj call that the client injects after
        // each page finishes.
        webView.addJavascriptInterface(bridge, "local_obj");
        // Both overlay flags start over with each view setup, so the next page start decides the
        // overlay afresh.
        loadingPending = false;
        loadingShown = false;

        FontUtil.setText(prevButton, "", 0);
        nextButton = (Button) rootView.findViewById(R.id.veasy_link_next);
        if (nextButton != null) {
            // This step has no forward button; moving on depends only on the login result.
            nextButton.setVisibility(View.INVISIBLE);
        }

        loadingText.setText(SkinResourcesUtils.getString("content_Please_wait"));
        titleView = (TextView) rootView.findViewById(R.id.vtxt_title);
        if (titleView != null)
            FontUtil.setText(titleView, SkinResourcesUtils.getString("alexa_Amazon_Login").toUpperCase(), 0);

        initPageView(rootView);
    }


    @Override
    public void setListeners() {
        // Going back from the link activity pops its back stack. Every other route replaces this
        // page with FragAmazonAlexaReadyInfo in dataInfo.containerId.
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFromLinkActivity()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    FragAmazonAlexaReadyInfo frag = new FragAmazonAlexaReadyInfo();
                    frag.setDataInfo(dataInfo);
                    {
                        FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                    }
                }
            }
        });

        // Refresh reruns the whole flow: it shows the overlay again and rebuilds and reloads the
        // URL from profileInfo.
        refreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoginFlow();
            }
        });
    }

    /**
     * Does nothing when dataInfo or dataInfo.device is null. The URL is built by the handler, not here,
     * so it always runs on the handler's thread.
     */
    private synchronized void startLoginFlow() {
        if (dataInfo == null || dataInfo.device == null) return;
        loadingShown = true;
        setLoadingVisible(true);
        // what = 1 selects the URL-building branch of handler.
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    private void handleLoginResult(String res) {
        // The markers are checked in this order, so a page that contains more than one is handled
        // by the first match. A page with none of them is ignored.
        if (res.contains("device tokens ready")) {
            LogsUtil.log("AMAZON-ALEXA", "device tokens ready");
            // Hands on whatever loginInfo holds at this moment, which is null unless a code was
            // read earlier.
            FragAmazonAlexaLoginFailed frag = new FragAmazonAlexaLoginFailed();
            frag.setDataInfo(dataInfo);
            frag.setLoginInfo(loginInfo);
            frag.setFromLinkActivity(isFromLinkActivity());
            if (isFromLinkActivity()) {
                LinkDeviceAddActivity mActivity = (LinkDeviceAddActivity) getActivity();
                mActivity.showFragment(frag, true);
            } else if (isFromFabriqSettings()) {
                // Unlike the other routes, this one adds the page over the current one.
                FragTabUtils.addFragment(getActivity(), dataInfo.containerId, frag, false);
            } else {
                FragTabUtils.addFragment(getActivity(), dataInfo.containerId, frag, false);
            }

        } else if (res.contains("MissingParams")) {
            // A page reporting missing parameters sends the user back by the same routes
            // goToNextStep uses.
            LogsUtil.log("AMAZON-ALEXA", "Missing Params");
            if (isFromLinkActivity()) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (isFromFabriqSettings()) {
                FragFabriqDevSettingInfo frag = new FragFabriqDevSettingInfo();
                FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
            } else {
                FragAmazonAlexaReadyInfo frag = new FragAmazonAlexaReadyInfo();
                frag.setDataInfo(dataInfo);
                frag.setFromLinkActivity(isFromLinkActivity());
                FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
            }
        } else if (res.contains("\"state\":\"ok\"") || res.contains("\"state\":\"fail\"")) {
            // The overlay is hidden before parsing, so it stays hidden even when the JSON fails to
            // parse.
            setLoadingVisible(false);
            // The bridge sends the html element's innerHTML, so a bare JSON reply still arrives
            // wrapped in head and body tags. For example,
            // <head></head><body>{"state":"ok","code":"abc"}</body> becomes
            // {"state":"ok","code":"abc"}, which JSONObject can parse. Any other markup left in
            // the text makes the parse fail.
            res = res.replace("<head>", "");
            res = res.replace("</head>", "");
            res = res.replace("<body>", "");
            res = res.replace("</body>", "");
            JSONObject jo = null;
            try {
                jo = new JSONObject(res);
                String state = "";
                String code = "";

                // Missing keys stay as empty strings, and both then fall into the go-back branch
                // below.
                if (jo.has("state"))
                    state = jo.getString("state");

                if (jo.has("code"))
                    code = jo.getString("code");

                // the authorization code itself is not written to the log
                LogsUtil.log("AMAZON-ALEXA", "state=" + state + "   code=" + (code.isEmpty() ? "" : "***"));

                // Only state "ok" with a non-empty code goes forward. "fail" and
                // every other combination return to the previous step.
                if (state.equals("ok") && !TextUtils.isEmpty(code)) {

                    // A new AmazonLoginInfo replaces any earlier one, so only the latest code is
                    // passed on.
                    loginInfo = new AmazonLoginInfo();
                    loginInfo.code = code;

                    FragAmazonAlexaLoginFailed frag = new FragAmazonAlexaLoginFailed();
                    frag.setDataInfo(dataInfo);
                    frag.setLoginInfo(loginInfo);
                    frag.setProfileInfo(profileInfo);
                    frag.setFromLinkActivity(isFromLinkActivity());
                    if (isFromLinkActivity()) {
                        LinkDeviceAddActivity mActivity = (LinkDeviceAddActivity) getActivity();
                        mActivity.showFragment(frag, true);
                    } else {
                        if (isFromFabriqSettings()) {
                            FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                        } else {
                            FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                        }
                    }

                } else {

                    if (isFromLinkActivity()) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (isFromFabriqSettings()) {
                        FragFabriqDevSettingInfo frag = new FragFabriqDevSettingInfo();
                        FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                    } else {
                        FragAmazonAlexaReadyInfo frag = new FragAmazonAlexaReadyInfo();
                        frag.setDataInfo(dataInfo);
                        frag.setFromLinkActivity(isFromLinkActivity());
                        FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                    }

                }

            } catch (JSONException e) {
                // On a parse failure the user stays on this page with the overlay hidden. The
                // refresh view is the way to start again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared go-back routing: pop the link activity's back stack, or show the device settings
     * page, or show FragAmazonAlexaReadyInfo. Called when the redirect URL reports an
     * access-denied error.
     */
    private void goToNextStep() {
        if (isFromLinkActivity()) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (isFromFabriqSettings()) {
            FragFabriqDevSettingInfo frag = new FragFabriqDevSettingInfo();
            FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
        } else {
            FragAmazonAlexaReadyInfo frag = new FragAmazonAlexaReadyInfo();
            frag.setDataInfo(dataInfo);
            frag.setFromLinkActivity(isFromLinkActivity());
            FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
        }
    }

    /**
     * Exposed to page script under the name local_obj. owner must be assigned before the bridge is
     * registered, because showSource uses it at once.
     */
    final class InJavaScriptLocalObj {
        FragAmazonAlexaLogin owner = null;

        @JavascriptInterface
        public void showSource(final String html) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // the result is posted to the handler rather than handled here.
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    owner.handleLoginResult(html);
                }
            });
        }
    }

    /**
     * A new client is created by each initViews call, so its fields last only as long as that view
     * setup.
     */
    final class LoginWebViewClient extends WebViewClient {
        String codeParam = "code=";
        String scopeParam = "&scope";
        String accessDeniedParam = "&error=access_denied";
        /**
         * Stops a second page finish on a URL that holds the code from opening the next page
         * again.
         */
        boolean codeHandled = false;
        private int retryCount = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogsUtil.log("AMAZON-ALEXA", "onPageStarted");
            // Hides the refresh view left by an earlier load error as soon as a new page starts.
            refreshView.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
            // After startLoginFlow has already shown the overlay, this branch only marks that a
            // page is in progress, so onPageFinished will hide it.
            if (loadingShown == false) {
                loadingShown = true;
                setLoadingVisible(true);
            } else {
                loadingPending = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogsUtil.log("AMAZON-ALEXA", "onPageFinished");
            // The overlay is hidden only when a page start was recorded, and
            // shouldOverrideUrlLoading clears that flag when it starts a new load.
            if (loadingPending) {
                setLoadingVisible(false);
            }
            LogsUtil.log("AMAZON-ALEXA", "onPageFinished   " + url);
            // Selects where the code comes from: the redirect URL in this branch, or the page HTML
            // through the script bridge in the else branch.
            if (GlobalConstant.amazonCodeFromRedirect) {
                if (url.contains(codeParam)) {
                    if (codeHandled == false) {
                        codeHandled = true;
                        String code;
                        LogsUtil.log("AMAZON-ALEXA", "onPageFinished url: " + url);
                        // The code is the text between "code=" and "&scope". For example,
                        // "...cb?code=XYZ&scope=alexa%3Aall" gives start at "code=", a first index
                        // 5 characters later, and "XYZ" as the result.
                        int start = url.indexOf(codeParam);
                        int end = url.indexOf(scopeParam);
                        code = url.substring(start + codeParam.length(), end);

                        // the authorization code itself is not written to the log
                        LogsUtil.log("AMAZON-ALEXA", "FragAmazonAlexaLogin onPageFinished code received");

                        loginInfo = new AmazonLoginInfo();
                        loginInfo.code = code;


                        FragAmazonAlexaLoginFailed frag = new FragAmazonAlexaLoginFailed();
                        frag.setDataInfo(dataInfo);
                        frag.setLoginInfo(loginInfo);
                        frag.setProfileInfo(profileInfo);
                        frag.setFromLinkActivity(isFromLinkActivity());
                        if (isFromLinkActivity()) {
                            LinkDeviceAddActivity mActivity = (LinkDeviceAddActivity) getActivity();
                            mActivity.showFragment(frag, true);
                        } else {
                            if (isFromFabriqSettings()) {
                                FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                            } else {
                                FragTabUtils.replaceFragment(getActivity(), dataInfo.containerId, frag, false);
                            }
                        }
                        super.onPageFinished(view, url);
                    }
                } else if (url.contains(accessDeniedParam)) {
                    // An access-denied redirect goes back by the same routes as a failed login.
                    goToNextStep();
                } else {
                    super.onPageFinished(view, url);
                }
            } else {
                // Runs after every finished page, so each page's HTML is sent to
                // handleLoginResult, which ignores pages without a known marker.
                view.loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            LogsUtil.log("AMAZON-ALEXA", "onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);

            LogsUtil.log("AMAZON-ALEXA",
                    "onReceivedError：" + errorCode + ", description: " + description
                            + ", failingUrl : " + failingUrl);

            // Replaces the overlay with the refresh view, whose click restarts the flow through
            // startLoginFlow.
            setLoadingVisible(false);
            refreshView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogsUtil.log("AMAZON-ALEXA", "shouldOverrideUrlLoading");
            // Loads every link in this same WebView and returns true so the system does not open
            // another app. Clearing loadingPending keeps the overlay showing until the new page
            // has started.
            view.loadUrl(url);
            loadingPending = false;
            return true;
        }


    }

    private void setLoadingVisible(boolean b) {
        // Only the overlay layout changes; the loading animation keeps running while it is hidden.
        loadingLayout.setVisibility(b == true ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refreshView() {
        //SKIN
        applyThemeBackground();
    }

    private void applyThemeBackground() {
        // With skinPageColors set, the header and page get separate colors and the title gets a
        // fixed size. Otherwise only the page background changes. This runs from onCreateView
        // after initViews, so the views it uses are already bound.
        if (AppConfig.skinPageColors) {
            if (titleView != null)
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_20));

            headerView.setBackgroundColor(GlobalUIConfig.headerBackground);
            rootView.setBackgroundColor(this.resources.getColor(R.color.content_bg));
        } else {
            rootView.setBackgroundColor(GlobalUIConfig.pageBackground);
        }
    }
}
