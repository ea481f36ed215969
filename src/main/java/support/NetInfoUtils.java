/*
 * Takes a snapshot of the active network as a map of strings with five keys that are always
 * present. With no connectivity service or no active network, the three text fields are "" and the
 * two flags are "false".
 */
package support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前网络信息：type、typeName、state、isConnectedOrConnecting、isAvailable；无网络时为空串
 */
public class NetInfoUtils {

    public static Map<String, String> getNetInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // The ConnectivityManager type number as text, for example "1" for Wi-Fi and "0" for
        // mobile.
        info.put("type", network == null ? "" : String.valueOf(network.getType()));
        info.put("typeName", network == null ? "" : network.getTypeName());
        info.put("state", network == null ? "" : String.valueOf(network.getState()));
        info.put("isConnectedOrConnecting", network == null ? "false" : String.valueOf(network.isConnectedOrConnecting()));
        info.put("isAvailable", network == null ? "false" : String.valueOf(network.isAvailable()));
        return info;
    }
}
