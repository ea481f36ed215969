package stubs.gm;

import android.util.Base64;

import cn.com.brivotia.mobile.android.sign.InfosecSign;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.security.Signature;

/**
 * Stands in for the native signer of InfosecSign (libInfosecMSSL), on Bouncy Castle: an SM2
 * signature (SM3withSM2) with a key of the store, and its detached PKCS#7 wrapping.
 */
@Implements(InfosecSign.class)
public class ShadowInfosecSign {

    @Implementation
    protected String signNative(byte[] data, String alias, String pin, String certBase64) throws Exception {
        ShadowInfosecCert.Entry entry = ShadowInfosecCert.store.get(alias);
        if (entry == null || !entry.pin.equals(pin)) {
            return null;
        }
        Signature signature = Signature.getInstance("SM3withSM2", Gm.BC);
        signature.initSign(entry.keyPair.getPrivate());
        signature.update(data);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * A PKCS#7 SignedData without content and without signed attributes, whose signer's
     * signature is the raw one given: it verifies over the original data.
     */
    @Implementation
    protected String makeDetachedSignNative(String certBase64, String rawSign, String tsa) throws Exception {
        if (certBase64 == null || rawSign == null) {
            return null;
        }
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(certBase64, Base64.DEFAULT));
        byte[] raw = Base64.decode(rawSign, Base64.DEFAULT);
        ContentSigner signer = new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            }

            @Override
            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            @Override
            public byte[] getSignature() {
                return raw;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(Gm.BC).build())
                .setDirectSignature(true).build(signer, cert));
        generator.addCertificate(cert);
        return Base64.encodeToString(generator.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded(), Base64.NO_WRAP);
    }
}
