/*
 * Sends GET or POST requests through the SDK's HTTPS stream handler and trusts a CA file kept in
 * app-private storage. getInstance builds the singleton once and keeps the Context and one shared
 * stream handler in static fields. It also starts GmSdk initialization, whose listener copies the
 * bundled certificate asset into private files. sendHttp builds that file's path and passes it to
 * httpsWithFileCert, which opens the connection and sets the trust certificate; executeHTTPS then
 * sets timeouts and the method, sends any body and packs the reply into a map. getInstance must
 * run before sendHttp, which reads the static context, and the copy only happens once the init
 * listener fires.
 */
package com.wellebex.khy.gm;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class GmHttps {

    /**
     * Set only on the first getInstance call; later calls return it and ignore the Context they
     * pass.
     */
    private static GmHttps gmHttps;
    /**
     * Context from the first getInstance call, used for reading assets, writing private files and
     * finding the files directory.
     */
    private static Context context;
    /**
     * One handler shared by every request this class sends.
     */
    private static InfosecURLStreamHandler mInfosecURLStreamHandler;


    /**
     * 将需要用的证书复制到证书目录
     */
    private static void copyFromAsset(String rawName, String destName) {
        // Copies the asset byte for byte into a private file named destName, replacing any earlier
        // contents; an IOException is printed and swallowed, so the caller never learns the copy
        // failed.
        try {
            InputStream is;
            AssetManager assetManager = context.getAssets();
            is = assetManager.open(rawName);

            BufferedInputStream bis = new BufferedInputStream(is);
            BufferedOutputStream bos = new BufferedOutputStream(context.openFileOutput(destName, Context.MODE_PRIVATE));
            byte[] buffer = new byte[1024];
            int readSize;
            while ((readSize = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, readSize);
            }
            bis.close();
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发生https请求并从服务器接受返回
     *
     * @param conn  https连接
     * @param method 请求方法
     */
    private Map<String, Object> executeHTTPS(HttpURLConnection conn, boolean method, String param) throws IOException {
        // Both limits are 5000 ms; a timeout surfaces as an IOException that sendHttp turns into
        // errorNo -1.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        // true sends param as a JSON POST body; false sends a GET and param is not used.
        if (method) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.connect();

            // The body is written after connect, and closing the writer flushes it before
            // getResponseCode reads the reply; a null param makes write throw
            // NullPointerException, which sendHttp reports as errorNo -1.
            BufferedWriter writer = new BufferedWriter (new OutputStreamWriter (conn.getOutputStream(), "UTF-8"));
            writer.write(param);
            writer.close();
        } else {
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
        }


        int responseCode = conn.getResponseCode();
        Map<String, Object> map = new HashMap<>();
        // errorNo is 0 whenever a status code comes back, even a failing one, so callers must
        // check responseCode and whether "data" exists; a 404, for example, gives errorNo 0,
        // responseCode 404 and no data.
        map.put("errorNo", 0);
        map.put("responseCode", responseCode);

        String body = "";
        if (-1 == responseCode) {
            InputStream is = conn.getErrorStream();
            BufferedReader br = new BufferedReader (new InputStreamReader(is));

            String temp = null;
            // Reading runs to the end of stream. Lines are joined with no separator.
            while ((temp = br.readLine()) != null) {
                body += temp;
            }
            map.put("data", body);
        } else if (HttpURLConnection.HTTP_OK == responseCode) {
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader (new InputStreamReader(is));

            String temp = null;
            while ((temp = br.readLine()) != null) {
                body += temp;
            }
            map.put("data", body);
        } else {
            // For any status other than -1 or 200 the message is only printed, and the map carries
            // no "data" key.
            String msg = conn.getResponseMessage();
            System.out.println(msg);
        }

        return map;
    }


    public static GmHttps getInstance (Context con) {
        // The first call stores the Context, creates the shared handler and starts initialization;
        // the listener ignores its code, so the asset is copied whether initialization succeeded
        // or failed.
        if (gmHttps == null) {
            gmHttps = new GmHttps();

            context = con;
            mInfosecURLStreamHandler = new InfosecURLStreamHandler();

            GmSdk gmSdk = new GmSdk(context);
            gmSdk.setGMListener(new GmListener() {
                @Override
                public void handleResult (int code, Map<String, Object> resMap) {
                    copyFromAsset("gm-ssl.cer", "ecc_ca.pem");
                }
            });
            // The request code 100 only comes back to the listener above, which ignores it.
            gmSdk.initGM(100, "", "", "", "");
        }

        return gmHttps;
    }

    private Map<String, Object> httpsWithFileCert (
            String strUrl,
            boolean method,
            String param,
            String caFilePath,
            String clientCertFilePath,
            String clientCertPwd,
            String bbxCertFilePath,
            String bbxCertPwd,
            String bbxCertCrlPath
    ) throws IOException {
        // A malformed strUrl throws MalformedURLException, an IOException that reaches sendHttp's
        // catch.
        URL url = new URL(strUrl);
        URLConnection urlConnection = mInfosecURLStreamHandler.openConnection(url);
        // Certificates are set only when the handler returns an InfosecHttpsURLConnection; any
        // other connection is used as is, and if it is not an HttpURLConnection the cast below
        // throws, which sendHttp also catches.
        if (urlConnection instanceof InfosecHttpsURLConnection) {
            InfosecHttpsURLConnection mInfosecHttpsURLConnection = (InfosecHttpsURLConnection) urlConnection;
            //设置受信证书
            mInfosecHttpsURLConnection.setTrustCert(caFilePath);
            //设置客户端证书
            if(!TextUtils.isEmpty(clientCertFilePath) && !TextUtils.isEmpty(clientCertPwd)) {
                mInfosecHttpsURLConnection.setClientCert(clientCertFilePath, clientCertPwd, bbxCertFilePath, bbxCertPwd, bbxCertCrlPath);
            }
        }
        String type = method ? "POST" : "GET";
        Log.e("GMHTTPS", "请求{" + type + "}地址: " + strUrl);
        return executeHTTPS((HttpURLConnection) urlConnection, method, param);
    }



    /**
     * Never throws: a successful call returns executeHTTPS's map, and any exception returns a map
     * holding only errorNo -1, with no responseCode.
     */
    public Map<String, Object> sendHttp(String strUrl, boolean method, String param) {
        HashMap<String, Object> resMap = new HashMap<>();
        try {
            // The path points at the file written by copyFromAsset in private app storage.
            String bankCaPath = new File(context.getFilesDir(),"ecc_ca.pem").getPath();
            return httpsWithFileCert(
                    strUrl,
                    method,
                    param,
                    bankCaPath, null, null, null, null, null
            );
        } catch (Exception e) {
            resMap.put("errorNo", -1);
            e.printStackTrace();
        }

        return resMap;
    }
}
