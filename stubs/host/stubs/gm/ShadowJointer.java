package stubs.gm;

import android.util.Base64;

import cn.com.brivotia.mobile.android.Jointer;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.math.ec.ECPoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the native collaborative (two-party SM2) half of Jointer (libInfosecMSSL), on
 * Bouncy Castle. The device holds d1 and the server d2 of the key d = (d1*d2)^-1 - 1, whose public
 * key is d1^-1 * P2 - G with P2 = d2^-1 * G from the server. Signing: the device sends
 * initdata = Q1 || e with Q1 = k1 * G and e = SM3(Z || M), keeping k1 as the session; the server
 * answers data = r || s2 || s3; the device ends with s = d1*k1*s2 + d1*s3 - r (mod n).
 * The homomorphic-key mode (COLLABORATIVE_MODE 1) is not stood in for.
 */
@Implements(Jointer.class)
public class ShadowJointer {

    /** Device key shares made for a P10 and not yet bound to a certificate, by label. */
    private static final Map<String, ShadowInfosecCert.Entry> pending = new HashMap<>();

    @Resetter
    public static void reset() {
        pending.clear();
    }

    /** [label, Base64 d1^-1 * G, Base64 joint public key (when the server's share is given)]. */
    @Implementation
    protected String[] genHomoP10PubKeyNative(String pin, String serverPubKey) {
        ShadowInfosecCert.Entry entry = new ShadowInfosecCert.Entry();
        entry.share = Gm.scalar();
        entry.pin = pin;
        String label = UUID.randomUUID().toString();
        pending.put(label, entry);
        BigInteger inverse = entry.share.modInverse(Gm.DOMAIN.getN());
        String own = b64(Gm.raw(Gm.DOMAIN.getG().multiply(inverse)));
        if (serverPubKey == null) {
            return new String[]{label, own};
        }
        ECPoint joint = Gm.point(Base64.decode(serverPubKey, Base64.DEFAULT)).multiply(inverse).subtract(Gm.DOMAIN.getG());
        return new String[]{label, own, b64(Gm.raw(joint))};
    }

    @Implementation
    protected byte[] genSM2P10RequestInfoNative(String subject, String publicKey, boolean largeSig) throws Exception {
        byte[] point = Gm.concat(new byte[]{4}, Base64.decode(publicKey, Base64.DEFAULT));
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), point);
        return new CertificationRequestInfo(new X500Name("CN=" + subject), info, new DERSet()).getEncoded();
    }

    /** [session = k1, initdata = Q1 || e], e over the data with the signer's public key. */
    @Implementation
    protected byte[][] signPlainInitNative(long homoKey, byte[] data, String publicKey) {
        BigInteger k1 = Gm.scalar();
        byte[] e = Gm.sm2Digest(Base64.decode(publicKey, Base64.DEFAULT), data);
        return new byte[][]{Gm.bytes32(k1), Gm.concat(Gm.raw(Gm.DOMAIN.getG().multiply(k1)), e)};
    }

    /** The DER signature (Base64) from the server's r || s2 || s3, or null for a wrong PIN. */
    @Implementation
    protected String signFinalNative(String userName, String label, long homoKey, String pin, byte[] session, String data, boolean isSign) throws Exception {
        ShadowInfosecCert.Entry entry = label != null ? pending.get(label) : ShadowInfosecCert.store.get(userName);
        byte[] server = Base64.decode(data, Base64.DEFAULT);
        if (entry == null || entry.share == null || !entry.pin.equals(pin) || server.length != 96) {
            return null;
        }
        BigInteger n = Gm.DOMAIN.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOf(server, 32));
        BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(server, 32, 64));
        BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(server, 64, 96));
        BigInteger k1 = new BigInteger(1, session);
        BigInteger s = entry.share.multiply(k1).multiply(s2).add(entry.share.multiply(s3)).subtract(r).mod(n);
        return b64(new DERSequence(new ASN1Integer[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded());
    }

    @Implementation
    protected String makeSM2P10Native(byte[] requestInfo, String signature) throws Exception {
        CertificationRequest p10 = new CertificationRequest(CertificationRequestInfo.getInstance(requestInfo),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(Base64.decode(signature, Base64.DEFAULT)));
        return b64(p10.getEncoded());
    }

    /** Binds the issued certificate (of the joint key) to the device share under the alias. */
    @Implementation
    protected boolean importHomoSignCertNative(String p7b, String alias, String pin, String label, String serverPubKey) throws Exception {
        ShadowInfosecCert.Entry entry = pending.get(label);
        if (entry == null || !entry.pin.equals(pin)) {
            return false;
        }
        BigInteger inverse = entry.share.modInverse(Gm.DOMAIN.getN());
        ECPoint joint = Gm.point(Base64.decode(serverPubKey, Base64.DEFAULT)).multiply(inverse).subtract(Gm.DOMAIN.getG());
        for (Object o : new CMSSignedData(Base64.decode(p7b, Base64.DEFAULT)).getCertificates().getMatches(null)) {
            X509CertificateHolder cert = (X509CertificateHolder) o;
            if (Gm.point(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).equals(joint)) {
                entry.cert = cert;
                pending.remove(label);
                ShadowInfosecCert.store.put(alias, entry);
                return true;
            }
        }
        return false;
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
