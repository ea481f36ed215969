/*
 * Stores PKCS#12 certificates as files named by SN and signs text with their private keys.
 * setPassword must come before saveCert. saveCert decodes and test-opens the certificate, writes
 * the file, then hands the password to CertFileUtil. checkSn and sign later find the file and the
 * password by SN. Results come back as string codes rather than exceptions.
 */
package com.wellebex.khylib.ca;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

/**
 * 数字证书：页面下发的证书为base64的PKCS#12，用设置的密码保护；
 * 密码按SN加密保存（CertFileUtil），签名为base64的SHA256withRSA。
 */
public class CertHandle {

    private static CertHandle certHandle;

    private final Context context;

    /**
     * 待保存证书使用的密码
     */
    private String password;

    private CertHandle(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Not synchronized; the first context passed wins, and later ones are ignored.
     */
    public static CertHandle getCertInstance(Context context) {
        if (certHandle == null) {
            certHandle = new CertHandle(context);
        }
        return certHandle;
    }

    /**
     * 设置证书密码，保存证书时使用
     */
    public String setPassword(String password) {
        if (password == null || "".equals(password)) {
            return "-1";
        }
        this.password = password;
        return "0";
    }

    /**
     * 保存证书：证书须能用设置的密码打开
     */
    public String saveCert(String sn, String cert) {
        if (sn == null || "".equals(sn) || cert == null || "".equals(cert)) {
            return "-5";
        }
        // Nothing is written until setPassword has succeeded at least once.
        if (password == null) {
            return "-10";
        }
        try {
            byte[] p12 = Base64.decode(cert, Base64.DEFAULT);
            // Opening the store with the password proves the pair matches before anything is
            // written; a bad encoding, a wrong password or no key entry all give -2.
            loadKey(p12, password);
            // An existing file for the same SN is overwritten.
            try (FileOutputStream out = new FileOutputStream(certFile(sn))) {
                out.write(p12);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-2";
        }
        // The final code comes from CertFileUtil, and the certificate file is already written by
        // then.
        return CertFileUtil.saveSnPassFile(context, sn, password);
    }

    /**
     * 检测SN对应的证书是否存在：0 存在，-1 不存在
     */
    public String checkSn(String sn, int registerWay) {
        if (sn == null || "".equals(sn) || !certFile(sn).exists()) {
            return "-1";
        }
        String pass = readPassword(sn);
        // A read result of -10, -1 or -2 counts as missing, even when the file exists.
        return "-10".equals(pass) || "-1".equals(pass) || "-2".equals(pass) ? "-1" : "0";
    }

    public String readPassword(String sn) {
        return CertFileUtil.readSnPassFile(context, sn);
    }

    /**
     * 签名：-101 证书不存在，-102 私钥不可用，-103 签名失败
     */
    public String sign(String sn, String text) {
        File file = certFile(sn);
        if (!file.exists()) {
            return "-101";
        }
        PrivateKey key;
        try (FileInputStream in = new FileInputStream(file)) {
            // The cast to int limits the file to what an int length can hold.
            byte[] p12 = new byte[(int) file.length()];
            int off = 0;
            while (off < p12.length) {
                // Loops because one read may return fewer bytes than asked for.
                off += in.read(p12, off, p12.length - off);
            }
            // Any failure to read the file or open the key, including a stored password that does
            // not open it, gives -102.
            key = loadKey(p12, readPassword(sn));
        } catch (Exception e) {
            e.printStackTrace();
            return "-102";
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            // The text is signed as its UTF-8 bytes; a null text fails here and gives -103.
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the signature on one line.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "-103";
        }
    }

    private File certFile(String sn) {
        // The SN goes into the file name unchanged.
        return new File(CertFileUtil.getCertFileDir(context), "cert_" + sn + ".p12");
    }

    private static PrivateKey loadKey(byte[] p12, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same password opens both the store and the key entry.
        store.load(new ByteArrayInputStream(p12), password.toCharArray());
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Only the first alias that holds a key is used; certificate-only entries are skipped.
            if (store.isKeyEntry(alias)) {
                return (PrivateKey) store.getKey(alias, password.toCharArray());
            }
        }
        // Reached when no alias holds a key; saveCert turns this into -2 and sign into -102.
        throw new IllegalArgumentException("no private key");
    }
}
