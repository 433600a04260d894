package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.settinginfo;

import android.support.v4.app.Fragment;

/** The device settings page that a failed Amazon login from the settings goes back to. */
public class FragFabriqDevSettingInfo extends Fragment {
}
