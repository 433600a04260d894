/*
 * Stand-in for the WiiMu smart-link SDK's EasylinkConnector, which no package registry serves.
 * startTransmit sends the phone's SSID and the router password as one JSON datagram, every
 * 500 ms, to the address of the settings galsaza.easylink.host and galsaza.easylink.port
 * (system properties; runs and tests give loopback), and hands the device's answer, its
 * UUID and IP, to the callback that the product type selects, as a Map with keys "UUID" and "IP".
 */
package com.androidwiimusdk.library.smartlinkver2;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.androidwiimusdk.library.smartlinkver2.matcheasylink.bc18983.ProductType;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class EasylinkConnector {
    private final Context context;
    private ProductType productType = ProductType.MAINMUZO;
    private IProvisionCallback provisionCallback;
    private IMuzoEzlinkCallback ezlinkCallback;
    private DatagramSocket socket;
    private volatile boolean sending;
    private volatile boolean listening;

    public EasylinkConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public void setProvisionCallback(IProvisionCallback callback) {
        provisionCallback = callback;
    }

    public void setEzlinkCallback(IMuzoEzlinkCallback callback) {
        ezlinkCallback = callback;
    }

    public synchronized void startTransmit(String pwd) {
        try {
            String ssid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
            JSONObject message = new JSONObject();
            message.put("ssid", ssid.replaceAll("^\"|\"$", ""));
            message.put("pwd", pwd);
            byte[] data = message.toString().getBytes("UTF-8");
            InetAddress host = InetAddress.getByName(System.getProperty("galsaza.easylink.host", "255.255.255.255"));
            final DatagramPacket packet = new DatagramPacket(data, data.length, host, Integer.getInteger("galsaza.easylink.port", 49999));
            final DatagramSocket sock = new DatagramSocket();
            sock.setBroadcast(true);
            socket = sock;
            sending = true;
            listening = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (sending) {
                            sock.send(packet);
                            Thread.sleep(500);
                        }
                    } catch (Exception e) {
                        sending = false;
                    }
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listen(sock);
                }
            }).start();
        } catch (Exception e) {
            stop();
        }
    }

    private void listen(DatagramSocket sock) {
        byte[] buffer = new byte[1024];
        try {
            while (listening) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                sock.receive(answer);
                JSONObject json = new JSONObject(new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
                Map<String, String> result = new HashMap<String, String>();
                result.put("UUID", json.optString("UUID"));
                result.put("IP", json.optString("IP"));
                if (productType == ProductType.ALIBABA && provisionCallback != null) {
                    provisionCallback.onResult(result);
                } else if (productType == ProductType.MAINMUZO && ezlinkCallback != null) {
                    ezlinkCallback.onResult(result);
                }
            }
        } catch (Exception e) {
            // the socket was closed by stop or release
        }
    }

    public void stop() {
        stopSending();
        stopListening();
    }

    public void stopSending() {
        sending = false;
    }

    public void stopListening() {
        listening = false;
        release();
    }

    public synchronized void release() {
        if (socket != null) {
            socket.close();
        }
    }
}
