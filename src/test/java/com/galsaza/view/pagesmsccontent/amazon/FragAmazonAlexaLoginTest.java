/*
 * Drives FragAmazonAlexaLogin inside AppFixtures.LinkActivity under Robolectric. It plays Amazon's
 * side by calling the page's recorded WebViewClient and its "local_obj" JavaScript bridge straight
 * from the test thread. Each test opens a login page with open, which keeps the page it replaced
 * in previous. It then feeds a finished URL, a page source or a load error through pageAfter and
 * checks which page the activity shows next. The expected outcome depends on
 * GlobalConstant.amazonCodeFromRedirect and on the fromLinkActivity flag given to open.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsaza.AppFixtures;
import com.galsaza.R;
import com.galsaza.model.amazon.AlexaProfileInfo;

import config.GlobalConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Amazon login page hosted by the device-add activity; the WebView's callbacks get what Amazon would send. */
@RunWith(RobolectricTestRunner.class)
public class FragAmazonAlexaLoginTest {
    /**
     * Exact URL the first resume is expected to load, built from setUp's profile: client-1,
     * product-1 and SN-1 are filled in. The redirect URI, which the profile holds percent-encoded,
     * is expected here decoded. Two tests compare against this with assertEquals, so any change in
     * how the page encodes scope_data breaks both.
     */
    private static final String LOGIN_URL = "https://www.amazon.com/ap/oa?client_id=client-1&scope=alexa%3Aall&scope_data="
            + "%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22product-1%22,%22productInstanceAttributes%22%3A%7B"
            + "%22deviceSerialNumber%22%3A%22SN-1%22%7D%7D%7D&response_type=code&redirect_uri=https://example.com/cb";
    private ActivityController<AppFixtures.LinkActivity> controller;
    private AppFixtures.LinkActivity activity;
    /**
     * Shared by every open in a test, so assertSame can show that the next page got this very
     * profile and dataInfo rather than new ones.
     */
    private final AlexaProfileInfo profile = new AlexaProfileInfo();
    private final DataInfo dataInfo = new DataInfo();
    private WebView webView;
    private WebViewClient client;
    /**
     * The page on screen just before the latest open. assertSame against it shows that the login
     * page gave way to the page it replaced instead of opening a new one.
     */
    private Fragment previous;

    @Before
    public void setUp() throws Exception {
        AppFixtures.reset();
        controller = Robolectric.buildActivity(AppFixtures.LinkActivity.class).setup();
        activity = controller.get();
        profile.productId = "product-1";
        profile.serialNumber = "SN-1";
        profile.redirectUri = "https%3A%2F%2Fexample.com%2Fcb";
        profile.clientId = "client-1";
        dataInfo.containerId = R.id.container;
        dataInfo.device = AppFixtures.device("uuid:a", "127.0.0.1", 10);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Shows a new login page with the given flag and profile, waits with AppFixtures.idle(100),
     * then caches the page's WebView and the WebViewClient that Robolectric's shadow recorded. The
     * null guard keeps open from failing when no id_webView is on screen after the wait. The later
     * helpers use these cached fields, so open must run first.
     */
    private Fragment open(boolean fromLinkActivity, AlexaProfileInfo profileInfo) throws Exception {
        FragAmazonAlexaLogin login = new FragAmazonAlexaLogin();
        login.setDataInfo(dataInfo);
        login.setProfileInfo(profileInfo);
        login.setFromLinkActivity(fromLinkActivity);
        previous = activity.page();
        activity.showFragment(login, true);
        AppFixtures.idle(100);
        webView = (WebView) activity.findViewById(R.id.id_webView);
        client = webView == null ? null : shadowOf(webView).getWebViewClient();
        return login;
    }

    /**
     * Runs the callback on the test thread and waits with AppFixtures.idle(100) before reading the
     * page the activity shows, which is how each test reads the outcome.
     */
    private Fragment pageAfter(Runnable callback) throws Exception {
        callback.run();
        AppFixtures.idle(100);
        return activity.page();
    }

    /**
     * Calls onPageFinished directly, as the WebView would after loading url; nothing goes to the
     * network.
     */
    private Fragment pageFinished(final String url) throws Exception {
        return pageAfter(new Runnable() {
            @Override
            public void run() {
                client.onPageFinished(webView, url);
            }
        });
    }

    private Fragment bridgeShows(final String html) throws Exception {
        // The object the page registered under "local_obj". Calling showSource on it hands over
        // the test's HTML just as the injected javascript:window.local_obj.showSource( call would.
        final FragAmazonAlexaLogin.InJavaScriptLocalObj bridge = (FragAmazonAlexaLogin.InJavaScriptLocalObj) shadowOf(webView).getJavascriptInterface("local_obj");
        return pageAfter(new Runnable() {
            @Override
            public void run() {
                bridge.showSource(html);
            }
        });
    }

    @Test
    public void firstResumeLoadsTheLoginOfTheProfile() throws Exception {
        open(true, profile);
        assertEquals(LOGIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vlayout).getVisibility());

        // With a null profile no login is expected to load. The page moves straight on to
        // FragAmazonAlexaLoginFailed with no login info or profile, but keeps fromLinkActivity.
        open(true, null);
        FragAmazonAlexaLoginFailed next = (FragAmazonAlexaLoginFailed) activity.page();
        assertNull(next.loginInfo);
        assertNull(next.profileInfo);
        assertTrue(next.fromLinkActivity);
    }

    @Test
    public void redirectCodeIsHandedOnWhenZIsSet() throws Exception {
        // With this flag set, the code is expected to come from the redirect URL given to
        // onPageFinished, with no page source involved.
        GlobalConstant.amazonCodeFromRedirect = true;
        open(true, profile);
        // A redirect carrying code=ABC is expected to open FragAmazonAlexaLoginFailed with "ABC"
        // as loginInfo.code and the very profile and dataInfo passed to open.
        FragAmazonAlexaLoginFailed next = (FragAmazonAlexaLoginFailed) pageFinished("https://example.com/cb?code=ABC&scope=alexa%3Aall");
        assertEquals("ABC", next.loginInfo.code);
        assertSame(profile, next.profileInfo);
        assertSame(dataInfo, next.dataInfo);

        open(false, profile);
        next = (FragAmazonAlexaLoginFailed) pageFinished("https://example.com/cb?code=DEF&scope=alexa%3Aall");
        assertEquals("DEF", next.loginInfo.code);

        // An error redirect splits by the flag: from the link activity the page returns to
        // previous, otherwise it goes on to FragAmazonAlexaReadyInfo.
        open(true, profile);
        assertSame(previous, pageFinished("https://example.com/cb?error_description=no&error=access_denied"));
        open(false, profile);
        assertTrue(pageFinished("https://example.com/cb?error_description=no&error=access_denied") instanceof FragAmazonAlexaReadyInfo);
    }

    @Test
    public void pageSourceDecidesWhenZIsNotSet() throws Exception {
        open(true, profile);
        // amazonCodeFromRedirect is not set here, so a finished page is expected to be answered by
        // loading a javascript: URL that passes its source to the bridge.
        pageFinished("https://www.amazon.com/ap/result");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.local_obj.showSource("));
        FragAmazonAlexaLoginFailed next = (FragAmazonAlexaLoginFailed) bridgeShows("<head></head><body>{\"state\":\"ok\",\"code\":\"XYZ\"}</body>");
        assertEquals("XYZ", next.loginInfo.code);

        open(true, profile);
        // Worked cases: state fail from the link activity returns to previous. State ok with an
        // empty code, or a MissingParams body, from elsewhere goes to FragAmazonAlexaReadyInfo.
        // MissingParams from the link activity returns to previous. Any other body from elsewhere
        // goes to FragAmazonAlexaLoginFailed.
        assertSame(previous, bridgeShows("<body>{\"state\":\"fail\",\"code\":\"XYZ\"}</body>"));
        open(false, profile);
        assertTrue(bridgeShows("<body>{\"state\":\"ok\",\"code\":\"\"}</body>") instanceof FragAmazonAlexaReadyInfo);
        open(false, profile);
        assertTrue(bridgeShows("<body>MissingParams</body>") instanceof FragAmazonAlexaReadyInfo);
        open(true, profile);
        assertSame(previous, bridgeShows("<body>MissingParams</body>"));
        open(false, profile);
        assertTrue(bridgeShows("<body>device tokens ready</body>") instanceof FragAmazonAlexaLoginFailed);
    }

    @Test
    public void loadErrorOffersRefreshWhichLoadsTheLoginAgain() throws Exception {
        open(true, profile);
        client.shouldOverrideUrlLoading(webView, "https://www.amazon.com/ap/signin");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error is expected to hide vlayout and show
        // tv_refresh.
        client.onReceivedError(webView, -2, "host lookup", "https://www.amazon.com/ap/signin");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_refresh).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vlayout).getVisibility());
        // Refresh is expected to load LOGIN_URL again and show vlayout.
        activity.findViewById(R.id.tv_refresh).performClick();
        AppFixtures.idle(100);
        assertEquals(LOGIN_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vlayout).getVisibility());
    }
}
