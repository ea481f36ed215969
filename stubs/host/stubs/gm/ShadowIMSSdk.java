package stubs.gm;

import android.content.Context;

import cn.com.brivotia.mobile.android.IMSSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native part of IMSSdk (libInfosecMSSL, libInfosecSMT, libcryptoGM): the
 * library version and its initialisation. The crypto work of the other native classes is in the
 * shadows next to this one, on Bouncy Castle.
 */
@Implements(IMSSdk.class)
public class ShadowIMSSdk {

    @Implementation
    protected static String getVersionNative() {
        return "BC" + Gm.BC.getVersionStr();
    }

    @Implementation
    protected static boolean initializationNative(Context context) {
        return true;
    }

    @Implementation
    protected static void enableOutputNative(boolean isEnable) {
    }
}
