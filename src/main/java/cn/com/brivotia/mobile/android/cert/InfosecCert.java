/*
 * Wraps a native certificate store: most methods pass an alias and other arguments straight to a
 * JNI method and return its result unchanged. The Java side adds only argument checks and
 * conversion. getCert and getCerts turn Base64 text from native code into X509Certificate objects,
 * checkCertExist and getPublicKey reject empty aliases before any native call, and
 * createP10DoubleCert checks the key length against the profile's suffix. The class holds no Java
 * fields.
 */
package cn.com.brivotia.mobile.android.cert;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@Keep
public class InfosecCert {
    @Keep
    private native String[] getAliasNative();

    public String[] getAlias() {
        return getAliasNative();
    }

    @Keep
    public native String getCertInfoNative(String strAlias, int index);

    public String getCertInfo(String strAlias, int index) {
        return getCertInfoNative(strAlias, index);
    }

    @Keep
    private native String[] getCertNative(String strAlias, int NUMBER);

    public X509Certificate getCert(String alias) {
        // Asks for the alias's certificates with index argument 0 and decodes only the first
        // string; later strings are ignored, and a null or empty array gives null.
        String[] encCerts = getCertNative(alias, 0);
        if (encCerts != null && encCerts.length > 0) {
            String cert = encCerts[0];
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // A certificate parse failure becomes null after the stack trace, but malformed
                // Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
                // here.
                return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT)));
            } catch (CertificateException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    @Keep
    private native boolean checkCertExistNative(String strAlias);

    public boolean checkCertExist(String strAlias) {
        // TextUtils.isEmpty is true for null and "", so neither reaches native code; a
        // whitespace-only alias does.
        if (TextUtils.isEmpty(strAlias)) {
            return false;
        }
        return checkCertExistNative(strAlias);
    }


    @Keep
    public native String getEncryptCertNative(String strAlias);


    @Keep
    public native boolean deleteCertNative(String strAlias);

    public boolean clearData(String alias) {
        return clearDataNative(alias);
    }

    @Keep
    private native boolean clearDataNative(String alias);

    @Keep
    public native byte[] getPublicKeyWithCertNative(String alias);

    @Keep
    private native String[] genP10PubKeyNative(String strAlias, int iSecUsage, int iAlgType, String strPIN, String strDN);

    @Keep
    private native String[] createP10DoubleNative(String strAlias, String strProFile, String strDN, int iKeyLen, boolean b);

    public String[] genP10PubKey(String strAlias, int iSecUsage, int iAlgType, String strPIN, String strDN) {
        return genP10PubKeyNative(strAlias, iSecUsage, iAlgType, strPIN, strDN);
    }


    @Keep
    public native String createP10Native(String strAlias, String strDN, String strProFile, int iKeyLen, boolean b);

    public String[] createP10DoubleCert(String alias, String dn, String profile, int iSecUsage) {
        // iSecUsage serves as the key length and goes into the native iKeyLen argument; an empty
        // string argument or a zero length gives null.
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(dn) || TextUtils.isEmpty(profile) || iSecUsage == 0) {
            return null;
        }
        // The non-short-circuit & evaluates every operand, which has no side effects here; an
        // "RSA" profile needs 1024 or 2048, so 4096 returns null.
        if (profile.endsWith("RSA")&(1024 != iSecUsage)&(2048 != iSecUsage)) {
            return null;
        }
        // An "SM2" profile needs exactly 256; a profile with neither suffix skips both checks, so
        // any nonzero length reaches native code.
        if (profile.endsWith("SM2")&(256 != iSecUsage)) {
            return null;
        }
        return createP10DoubleNative(alias, dn, profile, iSecUsage, false);
    }

    @Keep
    private native byte[] getP10RequestPublicKeyNative(String p10);

    @Keep
    public native boolean changePINNative(String alias, String oldPin, String newPin);

    @Keep
    public native byte[] certEncryptDataNative(String alias, byte[] bRaw);

    @Keep
    public native int checkPINNative(String alias, String pin);

    @Keep
    private native boolean importPfxCertNative(String alias, String certAndKeyBase64, String pin);

    @Keep
    public native byte[] sm2EncryptDataNative(byte[] publickey,byte[] plaintext);

    @Keep
    private native boolean importCertNative(String aliasCert, String oldCbCert);

    @Keep
    private native boolean importDoubleCertNative(String alias, String enSignCert, String sm2dig, String enEncCert, String sm2Key, String pin);

    @Keep
    private native String getPublicKeyNative(String alias);


    @Keep
    public native byte[] certDecryptCipherNative(String alias, String pin, byte[] certCBEncrypt);
    public boolean importCert(String aliasCert, String oldCbCert) {
        return importCertNative(aliasCert, oldCbCert);
    }

    public boolean importDoubleCert(String alias, String enSignCert, String sm2dig, String enEncCert, String sm2Key, String pin) {
        return importDoubleCertNative(alias, enSignCert, sm2dig, enEncCert, sm2Key, pin);
    }

    public X509Certificate[] getCerts() {
        String[] strCerts = getCertsNative();
        X509Certificate[] x509s;
        // Conversion is all or nothing: one entry that fails to parse makes the call return null,
        // as does a null or empty native array; otherwise the output keeps the native order.
        if(strCerts!=null&&strCerts.length>0) {
            x509s = new X509Certificate[strCerts.length];
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < strCerts.length; i++) {
                    String strCert = strCerts[i];
                    X509Certificate x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(strCert, Base64.DEFAULT)));
                    x509s[i] = x509;
                }
                return x509s;
            } catch (CertificateException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Keep
    private native String[] getCertsNative();


    @Keep
    private native byte[] exportPFXNative(String aliay, String pin);

    public String getPublicKey(String alias){
        if(TextUtils.isEmpty(alias)){
            return null;
        }
        // checkCertExist asks native code whether the alias exists, so an absent certificate and
        // an empty alias both give null.
        if(!checkCertExist(alias)){
            return null;
        }
        return getPublicKeyNative(alias);
    }
}
