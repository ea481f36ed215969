package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA identifier SDK (a vendor library, not in the registry). This build has no
 * device identifier service, so InitSdk reports "device not supported" (1008612), as the vendor
 * SDK does on such a device, and calls no listener.
 */
public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return 1008612;
    }
}
