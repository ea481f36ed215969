/*
 * A Socket subclass whose connection, reads and writes all go through native SSL calls on
 * InfosecSocketRequest instead of the base Socket. Host, port, timeouts, CA file and client
 * certificates are gathered in an InfosecSocketParam, which setters fill before connect. connect
 * passes the param to initSSLClientNative to get a native handle (mSSLContext) and then connects
 * by IP. The inner stream classes read and write through that handle, retrying while the native
 * layer reports want-read or want-write. close shuts down and releases the handle. The connected
 * flag guards stream access, and once it is set every setter throws.
 */
package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * 加密通信
 */
@Keep
public class InfosecSocket extends Socket {

    /**
     * Return codes the native layer leaves in socketRequest.errNo; this class acts only on
     * success, want-read and want-write.
     */
    private static final int ISECE_BASE_DECODE = 9;
    private static final int ISECE_BASE_ENCODE = 10;
    private static final int ISECE_BUFFER_TOO_SMALL = 20;
    private static final int ISECE_ERROR_DATABASE = 17;
    private static final int ISECE_ERROR_DECRYPT = 14;
    private static final int ISECE_ERROR_ENCRYPT = 13;
    private static final int ISECE_ERROR_GEN_KEYPAIR = 12;
    private static final int ISECE_ERROR_GEN_P10 = 19;
    private static final int ISECE_ERROR_HANDLE = 34;
    private static final int ISECE_ERROR_KEY_EXIST = 22;
    private static final int ISECE_ERROR_MEMORY = 31;
    private static final int ISECE_ERROR_PUBKEY = 8;
    private static final int ISECE_ERROR_SIGN = 16;
    private static final int ISECE_ERROR_SSL = 35;
    private static final int ISECE_ERROR_SSL_ROOT = 33;
    private static final int ISECE_ERROR_UNKNOWN = 1;
    private static final int ISECE_ERROR_VERIFY_PIN = 15;
    private static final int ISECE_ERROR_WANT_READ = 36;
    private static final int ISECE_ERROR_WANT_SYSCALL = 39;
    private static final int ISECE_ERROR_WANT_WRITE = 37;
    private static final int ISECE_ERROR_WANT_X509_LOOKUP = 38;
    private static final int ISECE_ERROR_ZERO_RETURN = 40;
    private static final int ISECE_FAILED_CERTINFO = 5;
    private static final int ISECE_FAILED_INIT = 3;
    private static final int ISECE_FAILED_RANDOM = 4;
    private static final int ISECE_INVALID_ASN1 = 26;
    private static final int ISECE_INVALID_BASE64 = 25;
    private static final int ISECE_INVALID_ENC_CERT = 24;
    private static final int ISECE_INVALID_HASH = 18;
    private static final int ISECE_INVALID_KEY = 7;
    private static final int ISECE_INVALID_PARAM = 2;
    private static final int ISECE_INVALID_SIGN_CERT = 23;
    private static final int ISECE_INVALID_SOCKET = 32;
    private static final int ISECE_NEW_CERT_UPDATE = 21;
    private static final int ISECE_NULL_CERT = 6;
    private static final int ISECE_PUBKEY_DIFFERENT = 11;
    private static final int ISECE_SIGN_NO_PLAIN = 28;
    private static final int ISECE_SIGN_VERIFY_RSA = 30;
    private static final int ISECE_SIGN_VERIFY_SM2 = 29;
    private static final int ISECE_SUCCESS = 0;
    private static final int ISECE_UNSUPPORT = 27;

    /**
     * Native SSL handle; 0 means none is held. The streams and close pass it to every native call.
     */
    private long mSSLContext;
    private boolean connected;

    private InfosecSocketParam socketParam;

    private InfosecSocketRequest socketRequest;

    /**
     * Created only when IMSSdk reports collaborative mode; otherwise it stays null and is passed
     * to initSSLClientNative as null.
     */
    private Jointer jointer;

    public InfosecSocket() {
        if (IMSSdk.isCollaborative()) {
            jointer = new Jointer();
        }else {
            jointer = null;
        }
        socketParam = new InfosecSocketParam();
        socketRequest = new InfosecSocketRequest();
    }

    public InfosecSocket(String host, int port) {
        // Delegates first so socketParam exists before the host and port are stored.
        this();
        socketParam.setHostIP(host);
        socketParam.setHostPort(port);

    }

    @Override
    public void close() {
        // The handle is released once; afterwards the socket reads as not connected.
        if (0 != mSSLContext) {
            socketRequest.sslShutdownNative(mSSLContext);
            socketRequest.releaseSSLNative(mSSLContext);
        }
        mSSLContext = 0;
        connected = false;

    }

    /**
     * 建立socket连接
     * <p>
     * 这个需要把连接的地址 端口号赋值给socketParam的参数,socketParam.setHostIP(host);socketParam.setHostPort(port);
     * @return 是否连接成功
     */
    public boolean connect() {
        // A 0 handle means initialisation failed. If only the IP connect fails, the handle stays
        // set while connected is false, so close still releases it.
        if (0 == (mSSLContext = socketRequest.initSSLClientNative(socketParam,jointer))) {
            IMSSdk.mLogger
                    .log(Level.SEVERE, "初始化SSL句柄失败:" + socketRequest.errNo);
            connected = false;
        } else {
            if (ISECE_SUCCESS == socketRequest.connectWithIPNative(mSSLContext,
                    socketParam.getHostIP(), socketParam.getHostPort())) {
                connected = true;
            } else {
                IMSSdk.mLogger
                        .log(Level.SEVERE, "Socket连接失败:" + socketRequest.errNo);
                connected = false;
            }
        }
        return connected;
    }

    /**
     * 建立socket连接
     *
     * @param host      host IP
     * @param port      host port
     * @param overTime  连接和读写的超时时间
     * @return 是否连接成功
     */
    public boolean connect(String host, int port, int overTime) {
        socketParam.setHostIP(host);
        socketParam.setHostPort(port);
        // Called before connect because setSoTimeout throws once connected; overTime is in
        // milliseconds.
        setSoTimeout(overTime);
        return connect();
    }

    /**
     * 得到输入流,用于读取网络数据
     *
     * @return the inputstream
     */
    @Override
    public InputStream getInputStream() {
        // Each call wraps the same native handle in a new stream object.
        if (connected && mSSLContext != 0) {
            return new SocketInputStream();
        } else {
            throw new IllegalStateException(
                    "Cannot get InputStream when there is no connection or connection fails");
        }
    }

    /**
     * 得到输出流,向网络发送数据
     *
     * @return the outputStream
     */
    @Override
    public OutputStream getOutputStream() {
        if (connected && mSSLContext != 0) {
            return new SocketOutputStream();
        } else {
            throw new IllegalStateException(
                    "Cannot get OutputStream when there is no connection or connection fails");
        }
    }

    /**
     * 得到CA证书
     *
     * @return caFileName
     */
    public String getTrustCert() {
        // Requires an earlier setTrustCert; until then caFile is null and indexing it throws
        // NullPointerException.
        return socketParam.getCaFile()[0];
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * 设置客户端双证(需在connect前调用)
     *
     * @param userCert 用户证书
     * @param userPin  用户证书口令
     */
    public void setClientCert(String userCert, String userPin) {
        if (connected) {
            throw new IllegalStateException(
                    "Cannot set clientCert after connection is set");
        }

        // In collaborative mode the certificate alias is also given to the Jointer created by the
        // constructor.
        if (IMSSdk.isCollaborative()){
            jointer.setUser(userCert);
        }

        socketParam.setCertAlias(userCert);
        socketParam.setCertPIN(userPin);

    }

    /**
     * 设置客户端证书(需在connect前调用)
     *
     * @param signCert 签名证书
     * @param signKey  签名证书私钥
     * @param encCert  加密证书
     * @param encKey   加密证书私钥
     * @param password 身份证书口令
     */
    public void setClientCert(String signCert, String signKey, String encCert,
                              String encKey, String password) {
        if (connected) {
            throw new IllegalStateException(
                    "Cannot set clientCert after connection is set");
        }
        socketParam.setSignCert(signCert);
        socketParam.setSignKey(signKey);
        socketParam.setEncCert(encCert);
        socketParam.setEncKey(encKey);
        socketParam.setSslPasswd(password);

    }

    /**
     * 设置网络连接的读取超时(需在connect前调用)
     *
     * @param timeout the read timeout
     */
    @Override
    public synchronized void setSoTimeout(int timeout) {
        if (connected) {
            throw new IllegalStateException(
                    "Cannot set timeout after connection is set");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        }
        // Milliseconds are cut to whole seconds by integer division for both the connect and
        // response timeouts. For example, 2500 gives 2, and anything under 1000 gives 0.
        socketParam.setConnectTimeout(timeout / 1000);
        socketParam.setResponseTimeout(timeout / 1000);
    }

    /**
     * 设置CA证书(需在connect前调用)
     *
     * @param caFile the ca cert
     */
    public void setTrustCert(String caFile) {
        if (connected) {
            throw new IllegalStateException(
                    "Cannot set trustCert after connection is set");
        }
        // Replaces any earlier CA setting with a single-entry array, which getTrustCert reads back
        // at index 0.
        String[] caFiles = new String[]{caFile};
        socketParam.setCaFile(caFiles);

    }

    /**
     * Reads decrypted bytes through readSSLDataNative on the outer socket's handle; the outer
     * socket must be connected when the stream is created.
     */
    private final class SocketInputStream extends InputStream {

        private SocketInputStream() {
        }

        /**
         * 读取1字节数据
         *
         * @return 返回读取的1字节数据
         */
        @Override
        public int read() {
            byte[] readBuffer = null;
            // Repeats the one-byte read while the native layer reports want-read. A null or empty
            // result then maps to -1, as at end of stream.
            do {
                readBuffer = socketRequest.readSSLDataNative(mSSLContext, 1L);
            } while (ISECE_ERROR_WANT_READ == socketRequest.errNo);

            if (null == readBuffer || readBuffer.length == 0) {
                return -1;
            }
            // Masks the byte to 0–255, so a byte of -1 is returned as 255 rather than being
            // confused with end of stream.
            return readBuffer[0] & 0xFF;
        }

        /**
         * read方法读取输入流,将返回数据放入b
         *
         * @param b 请求数据长度
         * @return 返回实际读取的数据长
         * @throws IOException 如果网络底层出现异常，抛出此异常
         */
        @Override
        public int read(byte[] b) throws IOException {
            if (b.length == 0) {
                return b.length;
            }
            // Issues one read for the full length. While errNo is success and room remains, it
            // reads only what sslPendingNative says is already buffered, capped at the remaining
            // room, and stops when nothing is pending. On want-read it copies whatever arrived and
            // retries for the remainder. For example, with b.length 100, a first read of 40 and 30
            // pending, it reads 30 and returns 70 once pending is 0. So it can return fewer bytes
            // than requested.
            int totalCount = 0;
            int realCount = 0;
            byte[] readBuffer = socketRequest.readSSLDataNative(mSSLContext,
                    b.length);
            while (true) {
                if (ISECE_SUCCESS == socketRequest.errNo) {
                    if (null != readBuffer) {
                        realCount = readBuffer.length;
                        // Each chunk is copied after the ones before it.
                        System.arraycopy(readBuffer, 0, b, totalCount,
                                realCount);
                        totalCount += realCount;
                    }
                    // 判断缓冲区是否已经被填满
                    if (totalCount < b.length) {
                        // 查询当前SSL缓冲区中是否还有数据可读
                            realCount = socketRequest.sslPendingNative(mSSLContext);
                        if (realCount > 0) {
                            // 尝试一次性读出所有数据
                            readBuffer = socketRequest.readSSLDataNative(
                                    mSSLContext, Math.min(realCount, (b.length - totalCount)));
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else if (ISECE_ERROR_WANT_READ == socketRequest.errNo) {
                    if (null != readBuffer) {
                        realCount = readBuffer.length;
                        System.arraycopy(readBuffer, 0, b, totalCount,
                                realCount);
                        totalCount += realCount;
                    }
                    readBuffer = socketRequest.readSSLDataNative(mSSLContext,
                            b.length - totalCount);
                } else {
                    // Any other code becomes an IOException carrying the native return code.
                    throw new IOException("read Data Failed,"
                            + " C/C++ retCode " + socketRequest.errNo);
                }
            }
            return totalCount;
        }

        /**
         * read方法读取输入流,将返回数据放入b,从offset位置开始放起
         *
         * @param b      the buffer
         * @param offset 放置数据的偏移量
         * @param len    请求数据的长度
         * @return 返回实际读取的数据长
         * @throws IOException 如果网络底层出现异常，抛出此异常
         */
        @Override
        public int read(byte[] b, int offset, int len) throws IOException {
            if (offset < 0 || len < 0 || len > b.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            // Reads into a temporary buffer of exactly len bytes so that read(byte[]) never asks
            // for more than the caller has room for, then copies the bytes read to offset.
            byte[] readBuffer = new byte[len];
            int readLen = read(readBuffer);
            System.arraycopy(readBuffer, 0, b, offset, readLen);
            return readLen;
        }
    }

    /**
     * Sends bytes through writeSSLDataNative on the outer socket's handle; each write call returns
     * only when the native layer reports success.
     */
    private final class SocketOutputStream extends OutputStream {

        private SocketOutputStream() {
        }

        /**
         * 写入1字节数据
         *
         * @param oneByte 待发送的数据
         * @throws IOException the I/O exception
         */
        @Override
        public void write(int oneByte) throws IOException {
            byte[] writeBuffer = new byte[1];
            writeBuffer[0] = (byte) oneByte;
            write(writeBuffer);
        }

        /**
         * 将data中的数据,全部写入到网络中
         *
         * @param data 待发送的数据
         * @throws IOException the I/O exception
         */
        @Override
        public void write(byte[] data) throws IOException {
            write(data, 0, data.length);
        }

        /**
         * 将data中的数据,从offset位置开始,写length个字节到网络中
         *
         * @param data   待发送的数据
         * @param offset 数据位移
         * @param length 待发送的数据长度
         * @throws IOException the I/O exception
         */
        @Override
        public void write(byte[] data, int offset, int length)
                throws IOException {

            // The last check catches int overflow, where offset + length wraps negative.
            if ((offset < 0) || (offset > data.length) || (length < 0)
                    || ((offset + length) > data.length) || ((offset + length) < 0)) {
                throw new IndexOutOfBoundsException();
            }

            if (length == 0) {
                return;
            }

            // Copies the slice so the native call gets exactly length bytes starting at offset.
            byte[] sendBuffer = new byte[length];

            System.arraycopy(data, offset, sendBuffer, 0, length);
            int retNum = socketRequest.writeSSLDataNative(mSSLContext, sendBuffer);
            while (true) {
                if (ISECE_SUCCESS == socketRequest.errNo) {
                    return;
                } else if (ISECE_ERROR_WANT_WRITE == socketRequest.errNo) {
                    // On want-write, the return value is used as the count already written, and
                    // only the unsent tail is resent. For example, with 100 bytes and 60 written,
                    // the next call sends the last 40.
                    sendBuffer = Arrays.copyOfRange(sendBuffer, retNum,
                            sendBuffer.length);
                    retNum = socketRequest.writeSSLDataNative(mSSLContext, sendBuffer);
                } else {
                    throw new IOException("Write Data Failed,"
                            + " C/C++ retCode " + socketRequest.errNo);
                }
            }
        }

    }

}
