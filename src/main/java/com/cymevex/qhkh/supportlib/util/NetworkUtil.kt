/*
 * Reports the device's current IPv4 address as dotted text, found through the active connection.
 * On a mobile connection it scans the network interfaces, and on Wi-Fi it formats the packed
 * integer from the Wi-Fi connection info. Any failure or other connection type gives an empty
 * string.
 */
package com.cymevex.qhkh.supportlib.util

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.cymevex.qhkh.provider.appContext
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration

object NetworkUtil {

    private val PING_HOSTS = arrayOf("www.baidu.com", "www.taobao.com", "www.qq.com", "www.sina.com", "www.163.com")
    private var macAddress = ""

    const val PING_COUNT = 2
    const val PING_TIMEOUT = 3

    private fun convertIntIP2String(ip: Int) : String {
        return "${(ip and 0xFF)}" + "." +
                "${((ip shr 8) and 0xFF)}" + "." +
                "${((ip shr 16) and 0xFF)}" + "." +
                "${(ip shr 24 and 0xFF)}"
    }

    /**
     * Returns an empty string when nothing is connected, when the type is neither mobile nor
     * Wi-Fi, when a service is missing, or when any Throwable is raised.
     */
    fun getIPAddress(): String {
        return try {
            val connectivityManager: ConnectivityManager? = ContextCompat.getSystemService(appContext, ConnectivityManager::class.java)
            var networkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
            // A network that exists but is not connected is dropped here, so the code falls
            // through to the empty result.
            networkInfo = if (networkInfo != null && networkInfo.isConnected) networkInfo else null
            if (networkInfo != null) {
                val enumeration: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_MOBILE -> {
                        // Returns the first non-loopback IPv4 address on any interface, in
                        // enumeration order, and skips IPv6 addresses. If none qualifies, the
                        // loops end and an empty string is returned.
                        while (enumeration.hasMoreElements()) {
                            val enumIpAddress: Enumeration<InetAddress> = enumeration.nextElement().inetAddresses
                            while (enumIpAddress.hasMoreElements()) {
                                val inetAddress = enumIpAddress.nextElement()
                                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                                    return inetAddress.hostAddress ?: ""
                                }
                            }
                        }
                    }
                    ConnectivityManager.TYPE_WIFI -> {
                        // A null service or null connection info ends in an empty string instead
                        // of an exception.
                        val wifiManager = ContextCompat.getSystemService(appContext, WifiManager::class.java) ?: return ""
                        val wifiInfo = wifiManager.connectionInfo ?: return ""
                        val ipAddress = wifiInfo.ipAddress
                        return convertIntIP2String(ipAddress)
                    }
                }
            }
            ""
        } catch (_: Throwable) {
            ""
        }
    }
}
