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

    public void a(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void a(AmazonLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void a(AlexaProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }

    public void a(boolean fromLinkActivity) {
        this.fromLinkActivity = fromLinkActivity;
    }
}
