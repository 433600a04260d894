/*
 * Holds four values that other code fills through plain setters: the placement, the Amazon login
 * result, the Alexa profile, and whether the link activity opened the page. The fields are
 * package-visible and stay null or false until something sets them.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.support.v4.app.Fragment;

import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.amazon.AmazonLoginInfo;

/** The page after the Amazon login: keeps the login's code and the device's profile. */
public class FragAmazonAlexaLoginFailed extends Fragment {
    DataInfo dataInfo;
    AmazonLoginInfo loginInfo;
    AlexaProfileInfo profileInfo;
    boolean fromLinkActivity;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setLoginInfo(AmazonLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void setProfileInfo(AlexaProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }

    public void setFromLinkActivity(boolean fromLinkActivity) {
        this.fromLinkActivity = fromLinkActivity;
    }
}
