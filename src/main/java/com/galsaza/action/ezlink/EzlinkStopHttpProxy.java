/*
 * Sends the stopEasylink command to a speaker on a new thread per call and ignores the reply; a
 * failed request is only logged, and the caller is never told.
 */
package com.galsaza.action.ezlink;

import com.galsaza.action.DeviceSettingAction;
import com.galsaza.action.log.print_log.LogsUtil;
import com.galsaza.utils.HttpUtils;

public class EzlinkStopHttpProxy {

    /** Tells the speaker, off the calling thread, to stop listening for EasyLink. */
    public static void send(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.get(DeviceSettingAction.commandUrl(ip, "stopEasylink"));
                } catch (Exception e) {
                    LogsUtil.info("EZLINK", "stopEasylink failed: " + e);
                }
            }
        }).start();
    }
}
