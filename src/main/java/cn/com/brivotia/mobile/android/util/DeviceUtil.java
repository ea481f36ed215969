package cn.com.brivotia.mobile.android.util;

import android.content.Context;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;

/**
 * Device helpers; the identifier is the one every request carries as imei.
 */
public class DeviceUtil {

    public static String getDeviceIdentifier(Context context) {
        return DeviceIdentifier.getDeviceIdentifier(context);
    }
}
