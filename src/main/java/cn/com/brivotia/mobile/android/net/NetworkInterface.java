/*
 * An abstract network layer: each public operation (httpPost, httpGet, upload, download) forwards
 * directly to an abstract do... counterpart that a subclass implements. The subclass also supplies
 * the trust certificate, host and timeout. Results come back through the nested callback
 * interfaces. NetworkCallback carries a success value or a failure message, and the upload and
 * download variants add a start signal and progress as bytes so far against the total.
 */
package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

@Keep
public abstract class NetworkInterface {

    public abstract String getSSLTrustCert();

    public abstract String getExactHost();

    public abstract  void setTimeout(int timeout);

    public void httpPost(String url, Map<String, String> params, NetworkCallback<JSONObject> callback){
        doHTTPPost( url,params,callback);
    };

    public abstract void doHTTPPost( String url, Map<String, String> params,NetworkCallback<JSONObject> callback);

    public void httpGet(String url, Map<String, String> params, NetworkCallback<JSONObject> callback){
         doHTTPGet(url, params, callback);
    }

    public abstract void doHTTPGet( String url, Map<String, String> params,NetworkCallback<JSONObject> callback);

    public void upload(String url,String filename, File file, Map<String, String> params,NetworkUploadCallback callback){
        doUpload( url, filename,  file,  params, callback);
     }

    public abstract void doUpload( String url,String filename, File file, Map<String, String> params,NetworkUploadCallback callback);


    public void download( String url, String filename,File saveDir,NetworkDownloadCallback callback){
        doDownload(url, filename, saveDir,callback);
    }

    public abstract void doDownload( String url, String filename,File saveDir, NetworkDownloadCallback callback);

    /**
     * Receives either the result or a failure message string.
     */
    @Keep
    public interface NetworkCallback<T> {

        void onSucceed(T result);

        void onFailed(String message);

    }

    /**
     * Result is the server's reply text; UploadTask calls onStart before the upload and onProgress
     * while sending.
     */
    @Keep
    public interface NetworkUploadCallback extends NetworkCallback<String> {

        void onStart();

        void onProgress(int progress, int total);

    }

    /**
     * Result is the saved file; DownloadTask calls onStart before the download and onProgress
     * while receiving.
     */
    @Keep
    public interface NetworkDownloadCallback extends NetworkCallback<File> {

        void onStart();

        void onProgress(int progress, int total);

    }

}
