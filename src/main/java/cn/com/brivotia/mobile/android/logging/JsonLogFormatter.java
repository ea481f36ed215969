/*
 * Formats each java.util.logging record as one line of JSON. The line has the local date and
 * millis, device details from DeviceIdentifier, app and SDK versions, and an optional user object
 * with a certificate field. It also carries the record's level, source, message, extra parameters
 * and any exception stack. JSON or package lookup failures make format return null.
 */
package cn.com.brivotia.mobile.android.logging;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.managers.CertManager;

import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonLogFormatter extends Formatter {

    private void appendTwoDigits(StringBuilder b, int i) {
        if (i < 10) {
            b.append('0');
        }
        b.append(i);
    }

    /**
     * Writes the local time as YYYY-MM-DDTHH:MM:SS with no zone; Calendar months start at 0, hence
     * the +1.
     */
    private void appendIsoDate(StringBuilder b, long ms) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(ms);
        b.append(gc.get(GregorianCalendar.YEAR))
                .append('-');
        appendTwoDigits(b, gc.get(GregorianCalendar.MONTH) + 1);
        b.append('-');
        appendTwoDigits(b,gc.get(GregorianCalendar.DAY_OF_MONTH));
        b.append('T');
        appendTwoDigits(b,gc.get(GregorianCalendar.HOUR_OF_DAY));
        b.append(':');
        appendTwoDigits(b,gc.get(GregorianCalendar.MINUTE));
        b.append(':');
        appendTwoDigits(b,gc.get(GregorianCalendar.SECOND));
    }
    @Override
    public String format(LogRecord r) {
        JSONObject record = new JSONObject();
        try {

            StringBuilder buf = new StringBuilder();
            appendIsoDate(buf, r.getMillis());
            record.put("date",buf.toString());
            record.put("millis",r.getMillis());
            JSONObject device = new JSONObject();
                // The identifier lookup, with its file or MediaStore access, runs for each
                // formatted record.
                device.put("identifier", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
                device.put("brand", Build.BRAND);
                device.put("model", Build.MODEL);
                device.put("network_type", DeviceIdentifier.getNetworkType2(IMSSdk.mContext));
                device.put("platform", "Android");
                device.put("sys_version", Build.VERSION.SDK_INT);
            record.put("device",device);

            JSONObject app = new JSONObject();
            PackageManager pm;
            pm = IMSSdk.mContext.getPackageManager();

            String packageName = IMSSdk.mContext.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app.put("app_version",pi.versionName);
            app.put("packageName", packageName);
            app.put("sdk_version", "3.0.0.0");
            app.put("core_sdk_version", IMSSdk.version());

            record.put("app",app);
            Object[] params = r.getParameters();
            if(params != null && params.length > 0) {
                // A String parameter such as "userName:u1" adds a user object with user_name "u1";
                // any text after a second colon is dropped, and a later match replaces an earlier
                // one.
                for(Object param:params) {
                    if(param instanceof String) {
                        String userId = (String)param;
                        if(userId.startsWith("userName")) {
                            String[] objs = userId.split(":");
                            if(objs.length >= 2) {
                                userId = objs[1];
                                JSONObject user = new JSONObject();
                                user.put("user_name",userId);
                                CertManager manager = new CertManager(IMSSdk.mContext);
                                user.put("cert_dn", manager.getCertField(userId, 0));
                                record.put("user", user);
                            }
                        }
                    }
                }
            }
            record.put("sequence", r.getSequenceNumber());
            String name = r.getLoggerName();
            if (name != null) {
                record.put("mLogger", name);
            }
            record.put("level", r.getLevel().toString());
            if (r.getSourceClassName() != null) {
                record.put("class", r.getSourceClassName());
            }
            if (r.getSourceMethodName() != null) {
                record.put("method", r.getSourceMethodName());
            }
            record.put("thread", r.getThreadID());
            if (r.getMessage() != null) {
                // formatMessage fills any {n} placeholders from the parameters.
                record.put("message", formatMessage(r));
            }
            ResourceBundle bundle = r.getResourceBundle();
            if (bundle != null) {
                try {
                    // getString throws when the key is missing, and the empty catch leaves key and
                    // catalog out in that case.
                    if (bundle.getString(r.getMessage()) != null) {
                        record.put("key", r.getMessage());
                        record.put("catalog", r.getResourceBundleName());
                    }
                } catch (Exception e) {}
            }
            Object[] parameters = r.getParameters();
            // Parameters are listed as param_0, param_1 and so on only when the message has no
            // '{', because otherwise formatMessage has already placed them.
            if (parameters != null && parameters.length != 0 && (r.getMessage() == null || r.getMessage().indexOf("{") == -1)) {
                for (int i = 0; i < parameters.length; i++) {
                    record.put("param_"+i, String.valueOf(parameters[i]));
                }
            }
            Throwable t = r.getThrown();
            if (t != null) {
                // The thrown exception's text replaces any message set above.
                record.put("message", t.toString());
                StackTraceElement[] elems = t.getStackTrace();
                for (int i = 0; i < elems.length; i += 1) {
                    StackTraceElement e = elems[i];
                    record.put("class_"+i, e.getClassName());
                    record.put("method_"+i, e.getMethodName());
                    int line = e.getLineNumber();
                    // Negative line numbers mean the line is unknown, so that frame gets no line_
                    // field.
                    if (line  >= 0) {
                        record.put("line_"+i, line);
                    }

                }
            }
            return record.toString().concat("\n");
        } catch(JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
