/*
 * Holds the page's placement and its link-activity flag, which stay null and false until their
 * setters run.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.support.v4.app.Fragment;

/** The page before the Amazon login, which a failed login goes back to. */
public class FragAmazonAlexaReadyInfo extends Fragment {
    DataInfo dataInfo;
    boolean fromLinkActivity;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setFromLinkActivity(boolean fromLinkActivity) {
        this.fromLinkActivity = fromLinkActivity;
    }
}
