/*
 * JNI bridge to the native SSL layer. Most methods take the long handle returned by
 * initSSLClientNative, and the outcome of a call is read from errNo and errMessage afterwards.
 * errNo is shared state on this instance, so InfosecSocket reads it right after the call it
 * describes.
 */
package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.Jointer;

@Keep
public class InfosecSocketRequest {

    /**
     * Returns the bytes read, at most length; InfosecSocket treats a null result as no data.
     */
    @Keep
    public native byte[] readSSLDataNative(long nativeSSL, long length);

    /**
     * InfosecSocket uses the return value as the number of bytes already written when errNo
     * reports want-write.
     */
    @Keep
    public native int writeSSLDataNative(long nativeSSL, byte[] SendBuffer);

    private native int connectWithSynSocketNative(long nativeSSL, long socket);

    public native int connectWithAsynSocketNative(long nativeSSL, long socket);

    @Keep
    public native int socketSelectNative(long fdSetRead, long fdSetWrite,
                                         long fdSetExcept, int timeOut);

    @Keep
    public native long getSocketNative(long nativeSSL);

    @Keep
    public native long socketNewFdsetNative(long socket);

    @Keep
    public native boolean socketCanReadWriteNative(long fdSet, long socket);

    @Keep
    public native int socketDeleteFdsetNative(long fdSet);

    /**
     * Returns the new SSL handle, or 0 on failure, which InfosecSocket.connect checks before
     * connecting.
     */
    @Keep
    public native long initSSLClientNative(InfosecSocketParam socketParam,Jointer mJointer);

    public native int connectWithIPNative(long nativeSSL, String IP, int port);

    @Keep
    public native String getSocketAddressNative(long nativeSSL, int type);

    @Keep
    public native String getLocalAddressNative(int sock);

    @Keep
    public native int sslShutdownNative(long nativeSSL);

    @Keep
    public native int releaseSSLNative(long nativeSSL);

    /**
     * Count of bytes already buffered in the SSL layer; InfosecSocket reads up to this amount to
     * fill a buffer without another wait.
     */
    @Keep
    public native int sslPendingNative(long nativeSSL);

    /**
     * Result code of the most recent native call on this instance, compared against
     * InfosecSocket's ISECE constants.
     */
    @Keep
    public int errNo;

    @Keep
    public String errMessage;
}
