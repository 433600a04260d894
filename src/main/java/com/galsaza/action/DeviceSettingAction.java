/*
 * Builds command URLs for a speaker's HTTP API and runs two reads against it, each on a new thread
 * per call. getDeviceProperty parses the getStatusEx reply into a fresh DeviceProperty and hands
 * it, with the raw text, to its callback. getPlayerState makes two requests and builds the slave
 * list, then writes into the caller's DeviceItem and stores the slaves in
 * WASlaveListDeviceManager. Callbacks run on the worker thread. Both onSuccess calls sit inside
 * the try, so an exception thrown by a callback's onSuccess is passed to that same callback's
 * onFailure.
 */
package com.galsaza.action;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.WASlaveListDeviceManager;
import com.galsaza.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Commands to a speaker over its HTTP API; its port is the setting galsaza.device.port (80). */
public class DeviceSettingAction {

    /**
     * Result of a status read; both methods are called on the reading thread, not on the main
     * thread.
     */
    public interface IDevicePropertyRequest {

        void onSuccess(String result, DeviceProperty deviceProperty);

        void onFailure(Throwable error);
    }

    public interface IPlayerStateRequest {

        void onSuccess();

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
                    // getString throws JSONException when ssid, DeviceName or netstat is missing,
                    // so such a reply ends in onFailure; MAC is optional and becomes "" when
                    // absent.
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

    /**
     * Reads, off the calling thread, what the speaker plays and its volume into its DeviceInfoExt,
     * its menu-bar flags into its DeviceStatus and its slaves into WASlaveListDeviceManager; the
     * callback runs on that worker thread. A failed read changes nothing.
     */
    public static void getPlayerState(final DeviceItem device, final IPlayerStateRequest callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject status = new JSONObject(HttpUtils.get(commandUrl(device.ip, "getPlayerStatus")));
                    // Both replies and every slave entry are parsed before device is written, so a
                    // failed request, or a slave lacking uuid, ip, name or vol, leaves device and
                    // the stored slave list untouched.
                    JSONArray list = new JSONObject(HttpUtils.get(commandUrl(device.ip, "getSlaveList"))).getJSONArray("slaves");
                    List<DeviceItem> slaves = new ArrayList<DeviceItem>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);
                        DeviceItem slave = new DeviceItem();
                        slave.uuid = json.getString("uuid");
                        slave.ip = json.getString("ip");
                        // Slaves get only the fields the list carries; their devProperty stays
                        // null and their netStat stays 0.
                        slave.role = "slave";
                        slave.deviceName = json.getString("name");
                        slave.devInfoExt.setVolume(json.getInt("vol"));
                        slaves.add(slave);
                    }
                    device.devInfoExt.setVolume(status.getInt("vol"));
                    device.devInfoExt.setSource(status.getString("source"));
                    device.devInfoExt.setPlayUri(status.getString("uri"));
                    device.devInfoExt.setAlbumArtUrl(status.getString("albumArt"));
                    // The opt reads give 0 or "" for absent keys instead of failing the whole
                    // read.
                    device.devStatus.featureFlags = status.optInt("featureFlags");
                    device.devStatus.streamFlags = status.optInt("streamFlags");
                    device.devStatus.capabilityFlags = status.optInt("capabilityFlags");
                    device.devStatus.menuBarInfo = status.optString("menuBarInfo");
                    // The whole list for this master is replaced; an empty slaves array stores an
                    // empty list, which the play screen treats as ungrouped.
                    WASlaveListDeviceManager.getInstance().setSlaveDevices(device.uuid, slaves);
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        }).start();
    }
}
