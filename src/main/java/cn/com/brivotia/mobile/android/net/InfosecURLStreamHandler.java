package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens every http and https URL as an InfosecHttpsURLConnection.
 */
@Keep
public class InfosecURLStreamHandler extends URLStreamHandler {

    @Override
    public URLConnection openConnection(URL url) {
        return new InfosecHttpsURLConnection(url);
    }
}
