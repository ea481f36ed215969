package stubs.gm;

import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the native certificate store of InfosecCert (libInfosecMSSL), on Bouncy Castle:
 * SM2 key and P10 made on the device, certificate import, certificate fields, and the PIN that
 * guards each key, with a limited number of tries before the key locks.
 */
@Implements(InfosecCert.class)
public class ShadowInfosecCert {

    public static final int MAX_TRIES = 3;

    /**
     * A key of the store: its pair (or, for a collaborative certificate, the device's share of the
     * key, the server holding the other), the PIN that guards it, its certificate and tries left.
     */
    static final class Entry {
        KeyPair keyPair;
        BigInteger share;
        String pin;
        X509CertificateHolder cert;
        int triesLeft = MAX_TRIES;
    }

    /** Keys made for a P10 and not yet imported, by their encoded public key. */
    private static final Map<String, Entry> pending = new HashMap<>();

    /** Imported certificates with their keys, by alias (the user name). */
    static final Map<String, Entry> store = new HashMap<>();

    public static void reset() {
        pending.clear();
        store.clear();
    }

    @Implementation
    protected String createP10Native(String subject, String pin, String profile, int keyLength, boolean b) throws Exception {
        if (!profile.endsWith("SM2") || keyLength != 256) {
            return null;
        }
        Entry entry = new Entry();
        entry.keyPair = Gm.sm2KeyPair();
        entry.pin = pin;
        PKCS10CertificationRequest p10 = new JcaPKCS10CertificationRequestBuilder(
                new X500Name("CN=" + subject), entry.keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(Gm.BC).build(entry.keyPair.getPrivate()));
        pending.put(key(entry.keyPair.getPublic().getEncoded()), entry);
        return Base64.encodeToString(p10.getEncoded(), Base64.NO_WRAP);
    }

    @Implementation
    protected boolean importCertNative(String p7b, String alias) throws Exception {
        CMSSignedData signedData = new CMSSignedData(Base64.decode(p7b, Base64.DEFAULT));
        for (Object o : signedData.getCertificates().getMatches(null)) {
            X509CertificateHolder cert = (X509CertificateHolder) o;
            Entry entry = pending.remove(key(cert.getSubjectPublicKeyInfo().getEncoded()));
            if (entry != null) {
                entry.cert = cert;
                store.put(alias, entry);
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected boolean checkCertExistNative(String alias) {
        return store.containsKey(alias);
    }

    @Implementation
    protected String[] getCertNative(String alias, int number) throws Exception {
        Entry entry = store.get(alias);
        return entry == null ? null : new String[]{Base64.encodeToString(entry.cert.getEncoded(), Base64.NO_WRAP)};
    }

    /** The raw public key (x||y) of a Base64 certificate. */
    @Implementation
    protected byte[] getPublicKeyWithCertNative(String certBase64) throws Exception {
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(certBase64, Base64.DEFAULT));
        return Gm.raw(Gm.point(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
    }

    /** Field of a Base64 certificate: 0 DN, 1 SN (hex), 7 end date, 8 signature algorithm. */
    @Implementation
    protected String getCertInfoNative(String certBase64, int index) throws Exception {
        if (certBase64 == null) {
            return null;
        }
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(certBase64, Base64.DEFAULT));
        switch (index) {
            case 0:
                return cert.getSubject().toString();
            case 1:
                return cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
            case 7:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(cert.getNotAfter());
            case 8:
                return "SM3withSM2";
            default:
                return null;
        }
    }

    /** 10000 for the right PIN, the tries left after a wrong one, 0 once locked, -1 for no key. */
    @Implementation
    protected int checkPINNative(String alias, String pin) {
        Entry entry = store.get(alias);
        if (entry == null) {
            return -1;
        }
        if (entry.triesLeft == 0) {
            return 0;
        }
        if (entry.pin.equals(pin)) {
            entry.triesLeft = MAX_TRIES;
            return 10000;
        }
        return --entry.triesLeft;
    }

    private static String key(byte[] encodedPublicKey) {
        return Arrays.toString(encodedPublicKey);
    }
}
