/*
 * Encrypts and decrypts byte arrays with AES-GCM under one fixed key. A fresh random 12-byte IV is
 * stored in front of the ciphertext so decrypt can read it back. decrypt(encrypt(x)) returns x.
 * Any change to the stored bytes makes decrypt throw, because the 128-bit GCM tag no longer
 * matches.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 证书密码文件加解密（AES/GCM，前12字节为IV）
 */
public class SnCipher {

    private static final String KEY_SEED = "khylib.ca.sn";

    public static byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(data);
        // Output layout is 12 IV bytes, then the ciphertext, then the 16-byte tag that doFinal
        // appends. For example, 10 input bytes give 38 output bytes.
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    public static byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Input too short to hold an IV and a tag (under 28 bytes) fails with an exception.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        // The key is rebuilt on every call from the first 16 bytes of the seed's SHA-256 digest,
        // giving AES-128. Changing the seed makes previously written data unreadable.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
