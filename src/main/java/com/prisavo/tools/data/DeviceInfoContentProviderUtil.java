/*
 * Writes string facts one key at a time into the same private preferences store that
 * GlobalDeviceInfoDAO reads.
 */
package com.prisavo.tools.data;

import android.content.Context;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;

/**
 * Writes facts into the device-info store that GlobalDeviceInfoDAO reads.
 */
public class DeviceInfoContentProviderUtil {

    private final Context context;

    private DeviceInfoContentProviderUtil(Context context) {
        this.context = context;
    }

    public static DeviceInfoContentProviderUtil getDeviceInfoContentProviderUtil(Context context) {
        return new DeviceInfoContentProviderUtil(context);
    }

    public void putString(String name, String value) {
        // commit writes to disk before returning, so a reader opened right after sees the value.
        context.getSharedPreferences(GlobalDeviceInfoDAO.STORE_NAME, Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }
}
