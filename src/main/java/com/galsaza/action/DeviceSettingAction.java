package com.galsaza.action;

import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.HttpUtils;

import org.json.JSONObject;

/** Commands to a speaker over its HTTP API; its port is the setting galsaza.device.port (80). */
public class DeviceSettingAction {

    public interface IDevicePropertyRequest {

        void onSuccess(String result, DeviceProperty deviceProperty);

        void onFailure(Throwable error);
    }

    public static String commandUrl(String ip, String command) {
        return "http://" + ip + ":" + Integer.getInteger("galsaza.device.port", 80) + "/httpapi.asp?command=" + command;
    }

    /** Reads the speaker's status off the calling thread; the callback runs on that worker thread. */
    public static void getDeviceProperty(final String ip, final IDevicePropertyRequest callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtils.get(commandUrl(ip, "getStatusEx"));
                    JSONObject json = new JSONObject(result);
                    DeviceProperty property = new DeviceProperty();
                    property.ssid = json.getString("ssid");
                    property.deviceName = json.getString("DeviceName");
                    property.netStat = json.getString("netstat");
                    property.mac = json.optString("MAC");
                    callback.onSuccess(result, property);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        }).start();
    }
}
