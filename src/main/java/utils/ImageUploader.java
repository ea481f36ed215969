/*
 * Uploads one photo file on a new background thread while the activity shows a progress box. The
 * request is a multipart POST to baseUrl + "/upload", carrying the type, param and arg fields when
 * they are not null. Back on the UI thread it hides the progress box, shows a toast for any status
 * other than 200, and calls the page's takePicturesCallback with the escaped response body. A
 * network error is logged through AppLog and reaches the page as failure with an empty body.
 */
package utils;

import android.widget.Toast;

import com.beldavia.app.sjkh.SjkhMainActivity;
import com.cymevex.qhkh.supportlib.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import support.AppLog;

/**
 * 照片上传：以multipart表单把照片连同类型、参数POST到开户服务器（页面所在地址下的 upload），
 * 再把结果交给页面：takePicturesCallback('0'成功/'-1'失败,'类型','服务器的应答')
 */
public class ImageUploader {

    /**
     * Each part starts with "--" plus this boundary, and the body closes with the boundary
     * followed by "--", as multipart/form-data requires.
     */
    private static final String BOUNDARY = "----sjkh-upload";

    private final SjkhMainActivity activity;

    private final String baseUrl;

    public ImageUploader(SjkhMainActivity activity, String baseUrl) {
        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    public void upload(final File file, final String type, final String param, final String arg) {
        // Posted to the UI thread because upload may be called from any thread and the progress
        // box is a view.
        activity.runOnUiThread(() -> activity.showProgress("照片上传中..."));
        new Thread(() -> {
            int code = -1;
            String answer = "";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/upload").openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                // Closing this stream completes the request body; getResponseCode below then waits
                // for the server's reply.
                try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                    // Null values are left out of the form entirely (see field).
                    field(out, "type", type);
                    field(out, "param", param);
                    field(out, "arg", arg);
                    // The file part takes the file's own name and always declares image/jpeg,
                    // whatever the file holds.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    try (FileInputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                    out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                }
                code = conn.getResponseCode();
                // Statuses of 400 and above are read from the error stream, which can be null. The
                // null check in the loop then leaves the body empty.
                try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    answer = body.toString("UTF-8");
                }
                conn.disconnect();
            } catch (Exception e) {
                AppLog.log("照片上传失败：" + e.getMessage());
            }
            // code stays -1 when the request fails before any status arrives, so the page is told
            // of a failure.
            final int status = code;
            // Backslashes are escaped first, then quotes, newlines and carriage returns, so the
            // body can sit inside a single-quoted JavaScript string. Example: it's, a line break,
            // ok becomes it\'s\nok, with a literal backslash before the n.
            final String result = answer.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            activity.runOnUiThread(() -> {
                activity.dismissProgress();
                // Only exactly 200 counts as success, so 201 or 204 are reported as failures too.
                if (status != HttpURLConnection.HTTP_OK) {
                    ToastUtil.show(activity, "照片上传失败", Toast.LENGTH_SHORT);
                }
                activity.callJs("takePicturesCallback('" + (status == HttpURLConnection.HTTP_OK ? "0" : "-1") + "','"
                        + type + "','" + result + "')");
            });
        }).start();
    }

    /**
     * Skipping null values keeps the literal text "null" out of the form.
     */
    private static void field(DataOutputStream out, String name, String value) throws Exception {
        if (value == null) {
            return;
        }
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }
}
