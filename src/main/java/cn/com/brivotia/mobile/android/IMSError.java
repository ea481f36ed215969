/*
 * Holds the last error in static fields shared by every instance; @Keep protects them from code
 * shrinking.
 */
package cn.com.brivotia.mobile.android;

import androidx.annotation.Keep;

@Keep
public class IMSError {

    @Keep
    public static int errCode;

    @Keep
    public static String errMessage;

    @Keep
    public static String errDetail;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null field is appended as "null", e.g. "1013:text:null".
        builder.append(String.valueOf(errCode)).append(":");
        builder.append(errMessage).append(":");
        builder.append(errDetail);

        return builder.toString();
    }
}
