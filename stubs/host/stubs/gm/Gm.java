/*
 * Static helpers share one sm2p256v1 curve. Keys come from either the JCA provider or the
 * low-level generator. Public points pass between callers as 64-byte x||y: point() adds the 0x04
 * prefix back before decoding, and raw() strips it after normalising. sm2Digest hashes Z (the ID's
 * bit length, the ID, curve a and b, and G's coordinates) with the public key, then hashes that
 * result with the message. otp() writes the counter big-endian into the first eight of sixteen
 * zeroed bytes and keeps the low 32 bits of the word sum before reducing to the digits.
 */
package stubs.gm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/**
 * Stand-in helpers for the GM algorithms that the native libraries and the CA server use, on
 * Bouncy Castle: SM2 keys and encryption (C1C3C2, raw 64-byte public keys x||y), SM3, SM4-CBC
 * with PKCS#7 padding, the SM3 OTP of GM/T 0021, and the curve arithmetic of the two-party SM2
 * signature that the collaborative mode splits between the device and the server.
 */
public final class Gm {

    public static final Provider BC = new BouncyCastleProvider();

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    public static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

    private Gm() {
    }

    public static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"), new SecureRandom());
        return generator.generateKeyPair();
    }

    public static AsymmetricCipherKeyPair sm2RawKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        return generator.generateKeyPair();
    }

    /** x||y of a public key, as the native layer hands public keys over. */
    public static byte[] rawPublic(ECPublicKeyParameters key) {
        byte[] encoded = key.getQ().getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, encoded.length);
    }

    public static byte[] raw(ECPoint point) {
        byte[] encoded = point.normalize().getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, encoded.length);
    }

    public static ECPoint point(byte[] raw) {
        return CURVE.getCurve().decodePoint(raw.length == 64 ? concat(new byte[]{4}, raw) : raw);
    }

    /** A random scalar in [1, n-1]. */
    public static BigInteger scalar() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.ONE), new SecureRandom());
    }

    public static byte[] bytes32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    /** e = SM3(Z || message), Z over the default user id and the signer's raw public key. */
    public static byte[] sm2Digest(byte[] rawPublic, byte[] message) {
        byte[] id = "1234567812345678".getBytes();
        byte[] z = new byte[]{0, (byte) (id.length * 8)};
        z = concat(z, id);
        for (ECFieldElement f : new ECFieldElement[]{CURVE.getCurve().getA(), CURVE.getCurve().getB(),
                DOMAIN.getG().getAffineXCoord(), DOMAIN.getG().getAffineYCoord()}) {
            z = concat(z, f.getEncoded());
        }
        return sm3(concat(sm3(concat(z, rawPublic)), message));
    }

    /** SM3 OTP: SM3(seed || counter, padded to 16 bytes), its eight words summed mod 2^32. */
    public static String otp(byte[] seed, long counter, int digits) {
        ByteBuffer hash = ByteBuffer.wrap(sm3(concat(seed, ByteBuffer.allocate(16).putLong(counter).array())));
        long sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += hash.getInt() & 0xFFFFFFFFL;
        }
        return String.format("%0" + digits + "d", (sum & 0xFFFFFFFFL) % BigInteger.TEN.pow(digits).longValue());
    }

    public static byte[] sm2Encrypt(byte[] rawPublic, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(
                new ECPublicKeyParameters(point(rawPublic), DOMAIN), new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] sm2Decrypt(ECPrivateKeyParameters key, byte[] cipher) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, key);
        return engine.processBlock(cipher, 0, cipher.length);
    }

    public static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    public static byte[] sm4Cbc(boolean encrypt, byte[] key, byte[] iv, byte[] input) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int n = cipher.processBytes(input, 0, input.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
