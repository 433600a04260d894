package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

/**
 * This class declares nothing itself; all of its behaviour comes from FragEasyLinkBackBase.
 */
public class SecondaryLinkFragment extends FragEasyLinkBackBase {
}
