/*
 * The public entry point is setMac. It calls interfaceMac for wlan0 and eth0, which turns each
 * interface's hardware bytes into colon-separated upper-case hex. It then reads the Bluetooth
 * adapter address as it is. setIfPresent passes only non-empty values to NativeApi.setData, so an
 * absent source leaves its key unset. Failures while reading an address are logged, not thrown.
 */
package tv.newtv.ottsdk.common;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.net.NetworkInterface;

/**
 * Reads the device's MAC addresses into the native store: WLAN_MAC (wlan0), ETH_MAC (eth0) and
 * BT_MAC (the Bluetooth adapter), each only where the device has it.
 */
public class DeviceInfo {
    private static final String TAG = "newtvsdk";

    public static void setMac() {
        setIfPresent("WLAN_MAC", interfaceMac("wlan0"));
        setIfPresent("ETH_MAC", interfaceMac("eth0"));
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                setIfPresent("BT_MAC", adapter.getAddress());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bluetooth mac unavailable", e);
        }
    }

    private static String interfaceMac(String name) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(name);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                if (text.length() > 0) {
                    text.append(':');
                }
                // b & 0xff maps the signed byte to 0..255, so -1 prints as FF, and %02X pads it so
                // 0x0A prints as 0A.
                text.append(String.format("%02X", b & 0xff));
            }
            return text.toString();
        } catch (Exception e) {
            Log.w(TAG, name + " mac unavailable", e);
            return null;
        }
    }

    private static void setIfPresent(String key, String mac) {
        if (mac != null && mac.length() > 0) {
            NativeApi.setData(key, mac);
        }
    }
}
