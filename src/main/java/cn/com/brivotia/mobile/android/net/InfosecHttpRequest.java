/*
 * Wraps a native HTTP client that lives behind the handle kept in context. The constructor creates
 * that handle and close releases it. Each of get, post, postForm and downloadFile runs the same
 * three steps on it: setConfigNative with an InfosecHttpParam, then initConnectNative, then the
 * matching perform call. Form parts build up in formHandle across formAddBuffer and formAddFile
 * calls, and only postForm sends them. After a request, the error fields, the header and
 * responseCode are read through getters or directly, and progressCallback passes transfer progress
 * on to the listener set with setProgressCallback.
 */
package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;

/**
 * 访问网络的工具类
 */
@Keep
public class InfosecHttpRequest {
    /**
     * This handle becomes 0 after close, which makes a later close do nothing. The request methods
     * pass it on unchanged, so they must be called before close.
     */
    private long context;
    /**
     * Starts at 0, meaning no form yet. Each formAdd call passes the current handle and stores the
     * one returned, so parts chain in call order.
     */
    private long formHandle = 0;
    @Keep
    private int errNo; //错误码
    @Keep
    private String errMsg; //错误信息
    @Keep
    private String contentType; //内容类型
    /**
     * Holds -1 until a request sets it. It is public, and InfosecHttpsURLConnection reads it
     * directly after get or post.
     */
    public int responseCode = -1; //返回码
    /**
     * Raw response header bytes; getHeader turns them into text, or returns null when none are
     * held.
     */
    private byte[] header;

    private ProgressCallback progressCallback;

    public InfosecHttpRequest() {
        context = createContextNative();
    }

    @Keep
    private static native int closeConnectNative(long context);

    @Keep
    private native long createContextNative();

    @Keep
    private static native void deleteContextNative(long context, InfosecHttpRequest httpRequest);

    /**
     * 向form中添加form元素，value为byte类型
     *
     * @param name           form元素的key
     * @param value          form元素的实际值
     * @param contentType    form元素value的字段类型
     * @param formDataFormat formData数据的格式，在文件上传过程中生效，用于保存文件的格式
     */
    @Keep
    private static native long formAddBufferNative(long formHandle, String name, byte[] value, String contentType, String formDataFormat);

    /**
     * 向form中添加form元素，value为文件路径
     *
     * @param name        form元素的key
     * @param fileName    form元素的实际值
     * @param contentType form元素value的字段类型
     */
    @Keep
    private static native long formAddFileNative(long formHandle, String name, String fileName, String contentType);

    @Keep
    private static native long formFreeNative(long form);

    @Keep
    private native int initConnectNative(long context);

    @Keep
    private native int performDownloadNative(long context);

    @Keep
    private native byte[] performGetNative(long context);

    @Keep
    private native byte[] performPostNative(long context, long formHandle);

    @Keep
    private native int setConfigNative(long context, InfosecHttpParam httpParam);

    /**
     * 关闭http连接，并删除所有相关资源
     */
    public void close() {
        if (0 != context) {
            // The connection is closed before the context is deleted, and deleteContextNative also
            // receives this object.
            closeConnectNative(context);
            deleteContextNative(context, this);
            // Zeroing the handle makes repeated close calls safe, because the guard above then
            // skips the native calls.
            context = 0;
        }
    }

    /**
     * 下载文件
     *
     * @param httpParam http请求的参数
     * @return true 成功，false失败
     */
    public boolean downloadFile(InfosecHttpParam httpParam) {
        setConfigNative(context, httpParam);
        initConnectNative(context);
        // Only this call's result decides the outcome: 0 gives true and any other value gives
        // false.
        int ret = performDownloadNative(context);
        return ret == 0;
    }

    /**
     * 使用byte数组添加一个form元素
     *
     * @param key           form元素的key
     * @param value         form元素的实际值
     * @param fileType      form元素value的字段类型
     * @param formDataFormat formData数据的格式，在文件上传过程中生效，用于保存文件的格式
     */
    public void formAddBuffer(String key, byte[] value, String fileType, String formDataFormat) {
        // Passing the current handle in and storing the returned one lets each new part extend the
        // same form.
        formHandle = formAddBufferNative(formHandle, key, value, fileType, formDataFormat);
    }

    /**
     * 使用文件路径添加一个form元素
     *
     * @param key      form元素的key
     * @param fileName form元素value的文件路径
     * @param fileType form元素value的字段类型
     */
    public void formAddFile(String key, String fileName, String fileType) {
        formHandle = formAddFileNative(formHandle, key, fileName, fileType);
    }

    /**
     * 释放FormData
     * @param form formData句柄
     * @return 底层释放的返回值
     */
    public long formFree(long form) {
        // Accepts any form handle and leaves formHandle unchanged, so parts added later still
        // chain onto the old handle.
        return formFreeNative(form);
    }

    /**
     * http get方式访问网络
     *
     * @param httpParam http请求的参数
     * @return 返回结果的字符串
     */
    public String get(InfosecHttpParam httpParam) {
        setConfigNative(context, httpParam);
        initConnectNative(context);
        byte[] response = performGetNative(context);
        // A null response and an empty one both give null, so this result alone cannot tell an
        // empty body from a failed request; getErrNo and getErrMsg hold the error details.
        if (null != response && response.length > 0) {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(response);
        }
        return null;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getErrNo() {
        return errNo;
    }

    public String getHeader() {
        if (null == header) {
            return null;
        }
        return new String(header);
    }

    /**
     * http的post访问网络
     *
     * @param httpParam http请求的参数
     * @return 返回结果的字符串
     */
    public String post(InfosecHttpParam httpParam) {
        setConfigNative(context, httpParam);
        initConnectNative(context);
        // The form handle passed is 0, so parts added with formAddBuffer or formAddFile are not
        // sent here; postForm sends them.
        byte[] response = performPostNative(context, 0);
        if (null != response && response.length > 0) {
            return new String(response);
        }
        return null;
    }

    /**
     * http的post访问网络,数据以form形式提交
     *
     * @param httpParam http请求的参数
     * @return 返回结果的字符串
     */
    public String postForm(InfosecHttpParam httpParam) {
        setConfigNative(context, httpParam);
        initConnectNative(context);
        // formHandle is neither reset nor freed after sending, so later postForm calls on the same
        // object send the same parts again.
        byte[] response = performPostNative(context, formHandle);
        if (null != response && response.length > 0) {
            return new String(response);
        }
        return null;
    }

    /**
     * 进度回调，用于文件下载
     *
     * @param count          已经传输数据量
     * @param dataLength     数据总大小
     * @param percentage     已经传输的百分比
     */
    @Keep
    public void progressCallback(long count, long dataLength, float percentage) {
        // When no listener is set, the progress report is simply dropped.
        if (progressCallback != null) {
            progressCallback.onProgress(count, dataLength, percentage);
        }
    }

    /**
     * 设置进度回调
     *
     * @param progressCallback 进度回调
     */
    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    @Keep
    public interface ProgressCallback {
        void onProgress(long count, long dataLength, float percentage);
    }
}
