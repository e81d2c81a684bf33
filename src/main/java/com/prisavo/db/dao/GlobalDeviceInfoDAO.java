/*
 * Reads single string facts from the private preferences store that DeviceInfoContentProviderUtil
 * fills, wrapping each found value and its key in a DeviceInfo; a missing key gives null, not an
 * empty fact.
 */
package com.prisavo.db.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavo.db.domain.DeviceInfo;

/**
 * Reads the device-info store (device id, name, network status) that
 * DeviceInfoContentProviderUtil writes.
 */
public class GlobalDeviceInfoDAO {

    /**
     * The writer opens the same store by this name, so changing it here changes both sides.
     */
    public static final String STORE_NAME = "TALMEFEN_DEVICE_INFO";

    private final SharedPreferences store;

    private GlobalDeviceInfoDAO(Context context) {
        store = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static GlobalDeviceInfoDAO getGlobalDeviceInfoDAO(Context context) {
        return new GlobalDeviceInfoDAO(context);
    }

    /** The fact of that name, or null when the store has none. */
    public DeviceInfo find(String name) {
        String value = store.getString(name, null);
        if (value == null) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.name = name;
        info.statusDetailInfo = value;
        return info;
    }
}
