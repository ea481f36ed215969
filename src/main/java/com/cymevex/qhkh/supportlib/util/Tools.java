/*
 * Static helpers shared across the app. They cover decimal arithmetic and formatting, version
 * comparison, URL query parsing and building, phone-number checks and masking, device and network
 * queries, password encryption, and opening settings screens or a remote account-opening page. The
 * methods are independent, except that loadUrlWithParams calls getQueryParam to choose its
 * separator and openNotificationSettingForApp falls back to openAppDetailsInfo. The only shared
 * state is a static certificate. The first getEncodePassword call with a non-empty password loads
 * it, and later calls reuse it. Many methods catch their own exceptions and return a default (0,
 * an empty string, null or the input) instead of throwing.
 */
package com.cymevex.qhkh.supportlib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.beldavia.app.cfmmckh.activity.BeldaviaMainActivity;
import com.beldavia.app.cfmmckh.common.HttpCallback;
import com.beldavia.app.cfmmckh.common.ManagerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * <P/>通用工具类
 */
public class Tools {

    /**
     * 网络类型
     */
    private static final int NETWORKTYPE_INVALID = 0;// 没有网络
    /**
     * These are the values getNetWorkType returns. A connected network that is neither Wi-Fi nor
     * mobile also yields NETWORKTYPE_INVALID (0).
     */
    private static final int NETWORKTYPE_WIFI = 1;// wifi网络
    private static final int NETWORKTYPE_MOBILE = 2;// mobile网络

    /**
     * 服务器根证书
     */
    private static Certificate Certificate_GTJA;

    /**
     * Each double goes through Double.toString before BigDecimal, so the decimal text is added
     * exactly: 0.1 + 0.2 returns 0.3 instead of 0.30000000000000004. NaN or infinite input makes
     * the BigDecimal constructor throw, and the result stays 0.
     */
    public static double add(double v1, double v2) {
        double ret = 0;
        try {
            BigDecimal b1 = new BigDecimal(Double.toString(v1));
            BigDecimal b2 = new BigDecimal(Double.toString(v2));
            ret = b1.add(b2).doubleValue();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Compares dot-separated numeric versions one segment at a time and returns 1, -1 or 0.
     * Example: "1.2" against "1.10" compares 2 with 10 and returns -1. Null or empty versions
     * count as "0".
     */
    public static int compareVersion(String version1, String version2) {
        try {
            version1 = TextUtils.isEmpty(version1) ? "0" : version1;
            version2 = TextUtils.isEmpty(version2) ? "0" : version2;
            String[] versionArr1 = version1.split("\\.");
            String[] versionArr2 = version2.split("\\.");
            int len1 = versionArr1.length;
            int len2 = versionArr2.length;
            int maxLen = len1 > len2 ? len1 : len2;
            for (int i = 0; i < maxLen; i++) {
                // A side with fewer segments is padded with 0, so "1.0" equals "1". A non-numeric
                // segment throws, and the catch below logs it and returns 0.
                int v1 = i < len1 ? Integer.parseInt(versionArr1[i]) : 0;
                int v2 = i < len2 ? Integer.parseInt(versionArr2[i]) : 0;
                if (v1 > v2) {
                    return 1;
                }
                if (v1 < v2) {
                    return -1;
                }
            }
        } catch (Exception e) {
            GJLogger.log("compareVersion exception: " + e.getMessage());
        }
        return 0;
    }

    public static String decode(String s, String enc)
            throws UnsupportedEncodingException {
        return URLDecoder.decode(s, enc);
    }

    /**
     * Divides, then cuts the quotient to scale digits using FLOOR, which rounds toward negative
     * infinity. With scale 2, 10/3 gives 3.33 and -10/3 gives -3.34. If either operand is zero it
     * returns 0 without dividing, so a zero divisor never yields Infinity.
     */
    @SuppressLint("NewApi")
    public static double divNoRound(double v1, double v2, int scale) {
        double ret = 0;
        if (v1 != 0 && v2 != 0) {
            double result = v1 / v2;
            try {
                DecimalFormat format = new DecimalFormat();
                format.setMaximumFractionDigits(scale);
                format.setMinimumFractionDigits(scale);
                // Grouping size 0 keeps grouping separators out of the formatted text, so
                // Double.parseDouble can read it back. A parse failure leaves ret at 0.
                format.setGroupingSize(0);
                format.setRoundingMode(RoundingMode.FLOOR);
                ret = Double.parseDouble(format.format(result));
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * dp 转 px
     *
     * @param dp dp
     * @return
     */
    public static float dp2px(float dp) {
        // Uses the system display metrics rather than a Context's. At density 2.0, 10dp returns
        // 20px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 保留两位小数点返回
     *
     * @param money
     * @return
     */
    @SuppressLint("NewApi")
    public static String editMoney(Object money) {
        // Formats any value whose toString parses as a double to exactly two decimals, cutting
        // with FLOOR: 12.345 gives "12.34" and 5 gives "5.00". Null, an empty string or an
        // unparsable value returns "0.00".
        String ret = "0.00";
        if (money == null) {
            return ret;
        }
        try {
            if (money instanceof String) {
                if ("".equals(money)) {
                    return ret;
                }
                DecimalFormat format = new DecimalFormat();
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                format.setGroupingSize(0);
                format.setRoundingMode(RoundingMode.FLOOR);
                ret = format.format(Double.parseDouble(money.toString()));
            } else {
                DecimalFormat format = new DecimalFormat();
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                format.setGroupingSize(0);
                format.setRoundingMode(RoundingMode.FLOOR);
                ret = format.format(Double.parseDouble(money.toString()));
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Splits input of 11 or more characters as 3 characters, then 4, then the rest, with
     * connectChar between them: "12345678901" with "-" gives "123-4567-8901". Shorter, null or
     * empty input is returned unchanged.
     */
    public static String formatPhone(String phone, String connectChar) {
        String crtPhone = phone;
        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
            String first = phone.substring(0, 3);
            String two = phone.substring(3, 7);
            String three = phone.substring(7, phone.length());
            crtPhone = new StringBuffer().append(first).append(connectChar).append(two)
                    .append(connectChar).append(three).toString();
        }
        return crtPhone;
    }

    /**
     * Makes a blocking GET with a 5-second connect timeout, so on Android it must run off the main
     * thread. It decodes the body as a bitmap only on HTTP 200. Any other status, or any
     * exception, returns null.
     */
    public static Bitmap getBitmap(String path) {
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputstream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputstream);
                inputstream.close();
                conn.disconnect();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * 从完整的url中获取日志打印的url
     *
     * @param url 完整的url
     */
    public static String getDiskLogUrl(String url) {
        // Keeps what lies before the character that precedes "app=pubs". If "channel/run" appears,
        // that text is removed together with the character just before it. Example:
        // "h/x/channel/run/y?app=pubs" is first cut to "h/x/channel/run/y", then runIndex is 4 and
        // the result is "h/x" + "/y" = "h/x/y". Without "app=pubs", indexOf gives -1, substring(0,
        // -2) throws, and the method returns null.
        String newurl = "";
        try {
            newurl = url.substring(0, url.indexOf("app=pubs") - 1);
            int runIndex = newurl.indexOf("channel/run");
            if (runIndex != -1) {
                // 1.截取"channel/run"之前的字符（不含"channel/"）
                String firstStr = newurl.substring(0, runIndex - 1);
                // 2.截取"channel/run"之后的字符（不含"channel/run"）
                String endStr = newurl.substring(runIndex + 11);
                // 3.拼接成url（不含"channel"标识）
                newurl = firstStr + endStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return newurl;
    }

    /**
     * Encrypts the UTF-8 password with RSA and PKCS#1 padding, using the public key of an X.509
     * certificate read from the app's assets, and returns the ciphertext through the package's
     * Base64.encode. PKCS#1 padding is randomized, so the same password gives different output on
     * each call. An empty password, or any failure, returns "". Failures include a password longer
     * than the key allows.
     */
    public static String getEncodePassword(Context context, String password)
    {
        if (TextUtils.isEmpty(password))
        {
            return "";
        }
        try
        {
            if (Certificate_GTJA == null)
            {
                InputStream inputStream = context.getAssets().open("rootCA/gtja.crt");
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                Certificate_GTJA = certificateFactory.generateCertificate(inputStream);
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, Certificate_GTJA.getPublicKey());
            return Base64.encode(cipher.doFinal(password.getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            GJLogger.log(e);
        }
        return "";
    }
    /**
     * 脱敏算法，将字符串某一部分替换为指定的文本
     */
    public static String getHiddenString(String str, int frontLen, int endLen,
                                         String replaceStr, int maxReplaceLen) {
        // Returns "" for null or empty input. Otherwise it keeps frontLen leading and endLen
        // trailing characters and appends replaceStr once for each hidden character. Example:
        // "12345678901" with 3, 4 and "*" gives "123****8901". Negative lengths are treated as 0,
        // and a null replaceStr simply removes the middle part.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // 设置默认填充符
        if (replaceStr == null) {
            replaceStr = "";
        }
        // 校验前置长度和后置长度
        if (frontLen < 0) {
            frontLen = 0;
        }
        if (endLen < 0) {
            endLen = 0;
        }
        int strLen = str.length();
        // 如果前置长度+后置长度大于字符串的长度，则返回字符串自身
        if ((frontLen + endLen) >= strLen) {
            return str;
        }
        String retStr = str;
        try {
            String startStr = str.substring(0, frontLen);
            String endStr = str.substring(strLen - endLen, strLen);
            // 置换字符长度
            int replaceLen = strLen - frontLen - endLen;
            // A negative maxReplaceLen leaves the count uncapped. With maxReplaceLen 2, the
            // example above becomes "123**8901", which is shorter than the input.
            if (maxReplaceLen >= 0) {
                replaceLen = replaceLen > maxReplaceLen ? maxReplaceLen : replaceLen;
            }
            StringBuilder retSb = new StringBuilder(startStr);
            for (int i = 0; i < replaceLen; i++) {
                retSb.append(replaceStr);
            }
            retSb.append(endStr);
            retStr = retSb.toString();
        } catch (Exception e) {
            GJLogger.log("wy", "getHiddenString exception:" + e.getMessage());
        }
        return retStr;
    }

    /*App第一次启动的launcher activity*/
    public static String getLauncherClassName(Context ctx) {
        // Asks the package manager for this package's launch intent. If the app has no launcher
        // activity, it returns "". Otherwise it returns the class name of the intent's component.
        Intent launcherIntent = ctx.getPackageManager()
                .getLaunchIntentForPackage(ctx.getPackageName());
        if (launcherIntent == null) {
            return "";
        }
        return launcherIntent.getComponent().getClassName();
    }

    /**
     * Classifies the active network as 0 (none or unavailable), 1 (Wi-Fi) or 2 (mobile). Any other
     * connected type keeps the initial 0.
     */
    public static int getNetWorkType(Context context) {
        int networkType = NETWORKTYPE_INVALID;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        // 区分wifi与mobile网络
        if (networkinfo == null || !networkinfo.isAvailable()) {
            networkType = NETWORKTYPE_INVALID;
        } else {
            if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = NETWORKTYPE_WIFI;
            } else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = NETWORKTYPE_MOBILE;
            }
        }
        return networkType;
    }

    /**
     * <P>判断手机号的运营商类型
     * <ol>
     * <li>电信号码段：<br>
     * 133<br>
     * 153<br>
     * 180<br>
     * 181<br>
     * 189<br>
     * <li>联通号码段:<br>
     * 130<br>
     * 131<br>
     * 132<br>
     * 155<br>
     * 156<br>
     * 145<br>
     * 176<br>
     * 185<br>
     * 186<br>
     * <li>移动号码段:<br>
     * 134<br>
     * 135<br>
     * 136<br>
     * 137<br>
     * 138<br>
     * 139<br>
     * 150<br>
     * 151<br>
     * 152<br>
     * 157<br>
     * 158<br>
     * 159<br>
     * 182<br>
     * 183<br>
     * 184<br>
     * 187<br>
     * 188<br>
     * 147</br>
     * <li>虚拟运营商号码段移动:<br>
     * 1705<br>
     * 虚拟运营商号码段电信:<br>
     * 1700<br>
     * 虚拟运营商号码段联通:<br>
     * 1709</br>
     * </ol>
     *
     * @return 运营商名称
     */
    public static String getPhoneOperator(String phoneNo) {
        // Removes every non-digit, drops a leading 86 country code, and requires exactly 11 digits
        // starting with 1. It then matches the first three digits against the fixed lists below
        // and returns one of three carrier names. Example: "+86 147-0000-0000" becomes
        // "14700000000" and matches the first list. Any other prefix returns "".
        if (TextUtils.isEmpty(phoneNo)) {
            return "";
        }
        Pattern mobilePattern = Pattern.compile("[^0-9]");
        Matcher m = mobilePattern.matcher(phoneNo);
        String mobile = m.replaceAll("");
        mobile = mobile.trim();
        if (mobile.startsWith("86")) {
            mobile = mobile.substring(2, mobile.length());
        }
        if (mobile.length() != 11) {
            return "";
        }
        if (!mobile.startsWith("1")) {
            return "";
        }
        String str_mobile_pre = mobile.substring(0, 3);
        // 中国移动。
        if (str_mobile_pre.equals("134") || str_mobile_pre.equals("135") || str_mobile_pre.equals("136")
                || str_mobile_pre.equals("137") || str_mobile_pre.equals("138") || str_mobile_pre.equals("139")
                || str_mobile_pre.equals("147") || str_mobile_pre.equals("150") || str_mobile_pre.equals("151")
                || str_mobile_pre.equals("152") || str_mobile_pre.equals("157") || str_mobile_pre.equals("158")
                || str_mobile_pre.equals("159") || str_mobile_pre.equals("182") || str_mobile_pre.equals("183")
                || str_mobile_pre.equals("184") || str_mobile_pre.equals("187") || str_mobile_pre.equals("188")) {
            return "中国移动";
        }
        // 中国联通
        if (str_mobile_pre.equals("130") || str_mobile_pre.equals("131") || str_mobile_pre.equals("132")
                || str_mobile_pre.equals("145") || str_mobile_pre.equals("155") || str_mobile_pre.equals("156")
                || str_mobile_pre.equals("176") || str_mobile_pre.equals("185") || str_mobile_pre.equals("186")) {
            return "中国联通";
        }
        // 中国电信
        if (str_mobile_pre.equals("133") || str_mobile_pre.equals("153") || str_mobile_pre.equals("180")
                || str_mobile_pre.equals("181") || str_mobile_pre.equals("189")) {
            return "中国电信";
        }
        // 虚拟运营商
        if (str_mobile_pre.equals("170")) {
            if (mobile.startsWith("1705")) {
                return "中国移动";
            }
            if (mobile.startsWith("1709")) {
                return "中国联通";
            }
            if (mobile.startsWith("1700")) {
                return "中国电信";
            }
        }
        return "";
    }

    /**
     * Parses the part after the first '?' into name/value pairs. Input with no '?' returns an
     * empty map. Any exception is logged, and the map keeps the pairs read before it.
     */
    public static HashMap<String, String> getQueryParam(String url) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        try {
            // The limit of 2 keeps every later '?' inside the query part. This matters for nested
            // URLs.
            String[] temp = url.split("\\?", 2);
            if (temp == null || temp.length < 2) {
                return paramMap;
            }
            String params = temp[1];
            int index;
            // Everything after linkurl= (or baseUrl=) becomes one raw value, so a nested URL keeps
            // its own ? and & intact. Example: "h?a=1&linkurl=x?b=2&c=3" gives linkurl "x?b=2&c=3"
            // and a "1".
            if (params.contains("linkurl=")) {
                index = params.indexOf("linkurl=");
                String linkUrl = params.substring(index + 8);
                paramMap.put("linkurl", linkUrl);
                // index - 1 drops the & before the marker. If the marker starts the query, this
                // becomes substring(0, -1), which throws, and the map holds only the linkurl
                // entry.
                params = params.substring(0, index - 1);
            } else if (params.contains("baseUrl=")) {
                index = params.indexOf("baseUrl=");
                String linkUrl = params.substring(index + 8);
                paramMap.put("baseUrl", linkUrl);
                params = params.substring(0, index - 1);
            }
            String[] arr = params.split("&");
            for (String str : arr) {
                index = str.indexOf("=");
                // A pair without '=' gives index -1, so substring throws. Parsing stops there with
                // the earlier pairs kept.
                String key = str.substring(0, index);
                String value = str.substring(index + 1);
                // The key loses its _base64encoded suffix, and the value is Base64-decoded as
                // UTF-8. If decoding fails, the raw value is kept.
                if (key.endsWith("_base64encoded")) {
                    key = key.replaceAll("_base64encoded", "");
                    try {
                        byte[] b = android.util.Base64.decode(value,
                                android.util.Base64.NO_WRAP);
                        value = new String(b, "UTF-8");
                    } catch (Exception e) {
                    }
                }
                paramMap.put(key, value);
            }
        } catch (Exception e) {
            GJLogger.log("wy", "get param from url exception: "
                    + e.getMessage());
            GJLogger.log("get param from url exception: " + e.getMessage());
        }
        return paramMap;
    }

    /**
     * Builds a string of length characters, each drawn uniformly by java.util.Random from the 62
     * digits and ASCII letters. A length of zero or less returns "".
     */
    public static String getRandomString(int length) {
        // 字符的可用空间
        String base = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuffer sb = new StringBuffer();
        // 生成随机数实例
        Random random = new Random();
        int crtLen = base.length();
        for (int i = 0; i < length; i++) {
            sb.append(base.charAt(random.nextInt(crtLen)));
        }
        return sb.toString();
    }

    /**
     * The random fraction of 11111111111111 is cut by the long cast and added to the base. The
     * result lies in [88888888888888, 99999999999999), so it always has 14 digits.
     */
    public static String getUserCodeByVisitor() {
        Random r = new Random();
        long userCode = 88888888888888L + (long) (r.nextDouble() * 11111111111111L);
        return String.valueOf(userCode);
    }

    /**
     * 获取apk版本号
     */
    public static int getVersionCode(Context context) {
        // Reads this package's own PackageInfo. If the lookup fails it returns -1.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取apk版本名称
     */
    public static String getVersionName(Context context) {
        // Reads the same PackageInfo as getVersionCode. If the lookup fails it returns "".
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Requests an entry address asynchronously, passing a fixed broker code and "4-" followed by
     * the device IP. If the response flag is "5", it opens the main activity with the returned url
     * and fixed extras and closes the caller. Every other outcome shows a long toast. A null
     * activity does nothing.
     */
    public static void gotoWebKaiHu(Activity context) {
        if (context == null) {
            return;
        }
        ManagerUtil.getBeldaviaUrl(
                "https://app5bus.beldavia.com",
                "0113",
                "4-" + NetworkUtil.INSTANCE.getIPAddress(),
                new HttpCallback() {
                    @Override
                    public void fail(String msg) {
                        // The answer comes on the request's thread: the toast is shown on the UI
                        // thread.
                        context.runOnUiThread(() -> Toast.makeText(context, "获取访问地址失败", Toast.LENGTH_LONG)
                                .show());
                    }

                    @Override
                    public void success(Map<String, Object> map) {
                        // A null result map is reported with its own toast, separate from an
                        // invalid flag.
                        if (map == null) {
                            context.runOnUiThread(() -> Toast.makeText(context, "获取访问地址为空",
                                    Toast.LENGTH_LONG).show());
                            return;
                        }
                        // Both values are cast to String. A missing url is passed on as a null
                        // extra.
                        String flag = (String) map.get("flag");
                        String url = (String) map.get("url");
                        // Only flag "5" counts as success. finish() closes the calling activity
                        // after the new one starts, so pressing back does not return to it.
                        if ("5".equals(flag)) {
                            Intent stockIntent = new Intent(context, BeldaviaMainActivity.class);
                            stockIntent.putExtra("brokerId", "0113");
                            stockIntent.putExtra("beldaviaUrl", url);
                            stockIntent.putExtra("channel", "@9400$20");
                            context.startActivity(stockIntent);
                            // 自己关闭
                            context.finish();
                        } else {
                            context.runOnUiThread(() -> Toast.makeText(context, "响应值无效", Toast.LENGTH_LONG)
                                    .show());
                        }
                    }
                }
        );
    }

    /**
     * 判断app是否在前台运行
     *
     * @param context
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only a process whose name equals the package name is examined. Processes of this app
        // with other names do not count.
        String packageName = context.getPackageName();

        // A null process list is treated as "not in the foreground".
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        // Returns true at the first matching process whose importance is IMPORTANCE_FOREGROUND.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only if every character is an ASCII letter, a digit, or in the CJK range U+4E00
     * to U+9FA5. The + needs at least one character, so "" is false. Null input throws.
     */
    public static boolean isLetterDigitOrChinese(String str) {
        String regex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return str.matches(regex);
    }

    /**
     * 判断是否是合法手机号
     *
     * @param phone
     * @return true--合法
     */
    public static boolean isValidPhone(String phone) {
        // Normalizes the number the same way getPhoneOperator does, but checks only the length and
        // the leading 1, not the prefix lists. So "86 19912345678" is valid here, while
        // getPhoneOperator returns "" for it.
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        Pattern mobilePattern = Pattern.compile("[^0-9]");
        Matcher m = mobilePattern.matcher(phone);
        String mobile = m.replaceAll("");
        mobile = mobile.trim();
        if (mobile.startsWith("86")) {
            mobile = mobile.substring(2, mobile.length());
        }
        if (mobile.length() != 11) {
            return false;
        }
        if (!mobile.startsWith("1")) {
            return false;
        }
        return true;
    }

    /**
     * Copies each top-level key with optString, which turns numbers and nested values into
     * strings. A null jsonObj throws.
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObj) {
        Map<String, String> mapData = new HashMap<String, String>();
        Iterator<String> keyIter = jsonObj.keys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            mapData.put(key, jsonObj.optString(key));
        }
        return mapData;
    }

    /**
     * Appends paramMap as key=value pairs joined by &, in the map's iteration order, with keys and
     * values appended as given. The separator is ? when baseUrl has none. It is & when
     * getQueryParam finds parameters, and nothing when baseUrl has a '?' but no parameters.
     * Example: "h/p?a=1" with {b=2} gives "h/p?a=1&b=2". An empty or null map returns baseUrl
     * unchanged.
     */
    public static String loadUrlWithParams(String baseUrl,
                                           Map<String, String> paramMap) {
        if (paramMap == null || paramMap.size() == 0) {
            return baseUrl;
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        String flag = "?";
        if (baseUrl.contains("?")) {
            HashMap<String, String> map = getQueryParam(baseUrl);
            if (map == null || map.size() == 0) {
                flag = "";
            } else {
                flag = "&";
            }
        }
        StringBuilder paramSb = new StringBuilder(flag);
        for (Entry<String, String> entry : paramMap.entrySet()) {
            paramSb.append(entry.getKey());
            paramSb.append("=");
            paramSb.append(entry.getValue());
            paramSb.append("&");
        }
        String paramStr = paramSb.toString();
        int paramLen = paramStr.length();
        // Removes the trailing & left by the loop. With at least one entry, the string always has
        // more than one character.
        if (paramLen > 1) {
            paramStr = paramStr.substring(0, paramLen - 1);
        }
        sb.append(paramStr);
        return sb.toString();
    }

    /**
     * Uses the same string-based BigDecimal conversion as add, so 1.1 * 3 returns 3.3 instead of
     * 3.3000000000000003. NaN or infinite input returns 0.
     */
    public static double mul(double v1, double v2) {
        double ret = 0;
        try {
            BigDecimal b1 = new BigDecimal(Double.toString(v1));
            BigDecimal b2 = new BigDecimal(Double.toString(v2));
            ret = b1.multiply(b2).doubleValue();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * <p>跳转到APP系统设置详情界面
     *
     * @param context
     */
    public static void openAppDetailsInfo(Context context) {
        // The "package:" URI selects this app's page in the system's application details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * 打开APP的推送设置界面
     * @param context
     */
    public static void openNotificationSettingForApp(Context context) {
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist from API 26 (Android 8.0),
        // which is why the version check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 跳转到APP通知设置界面
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            } catch (Exception e) {
                // 失败时退回到APP设置详情界面
                e.printStackTrace();
                openAppDetailsInfo(context);
            }
        } else {
            openAppDetailsInfo(context);
        }
    }

    /**
     * Parses the value as a float and formats it with at least one integer digit and exactly two
     * decimals, using DecimalFormat's default HALF_EVEN rounding: "0.125" gives "0.12". Going
     * through float loses precision: "16777217" gives "16777216.00". Null or unparsable input is
     * returned unchanged.
     */
    public static String process2Decimal(String value) {
        try {
            float num = Float.parseFloat(value);
            DecimalFormat fmt = new DecimalFormat("##0.00");
            return fmt.format(num);
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        } catch (Throwable e) {
            return value;
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks, closes the input, and returns every byte read.
     * If a read throws, the IOException propagates before either close runs.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            outstream.write(buffer, 0, len);
        }
        // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray below still
        // returns the data.
        outstream.close();
        is.close();
        // 把outStream里的数据写入内存
        return outstream.toByteArray();
    }

    /**
     * If every character fits in ISO-8859-1, it takes those bytes and decodes them as GB2312. Text
     * whose GB2312 bytes were read as ISO-8859-1 comes back as the original characters. Strings
     * with characters outside ISO-8859-1 are returned as they are. A missing charset yields "".
     */
    public static String recode(String str) {
        String result = str;
        Charset set = Charset.forName("ISO-8859-1");
        CharsetEncoder encoder = set.newEncoder();
        if (encoder.canEncode(str)) {
            try {
                result = new String(str.getBytes("ISO-8859-1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    /**
     * Unlike the int overload, it takes no length and returns the same fixed literal on every
     * call.
     */
    public static String getRandomString() {
        return "f0faa623d0f61ce7245c262fbf017b870c86219f51b7c36b0953b27dc298c6e413532faeeaf051085fef7a9b198a26dd2eca58c68b4fc052bab6b61acb664e0f";
    }

    /**
     * Works like add but subtracts: 0.3 - 0.1 returns 0.2 instead of 0.19999999999999998. NaN or
     * infinite input returns 0.
     */
    public static double sub(double v1, double v2) {
        double ret = 0;
        try {
            BigDecimal b1 = new BigDecimal(Double.toString(v1));
            BigDecimal b2 = new BigDecimal(Double.toString(v2));
            ret = b1.subtract(b2).doubleValue();
        } catch (Exception e) {
        }
        return ret;
    }
}
