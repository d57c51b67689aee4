/*
 * encrypt draws a fresh random IV on each call, so the same input gives a different output each
 * time. decrypt splits that IV back off the front, and both methods build their Cipher through one
 * helper, so they share the key and the transformation.
 */
package com.yy.sdk.config;

import android.content.Context;

import com.yy.sdk.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the SDK's files at rest: AES/CBC with a key made from the package name, and a random
 * IV written before the cipher text. Both methods return null on failure.
 */
public class SDKCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LEN = 16;

    public static byte[] encrypt(Context context, byte[] data) {
        try {
            byte[] iv = new byte[IV_LEN];
            new SecureRandom().nextBytes(iv);
            byte[] out = cipher(context, Cipher.ENCRYPT_MODE, iv).doFinal(data);
            // copyOf puts the IV first and leaves room for the cipher text, which arraycopy fills
            // from offset 16; for example, 32 bytes of cipher text give a 48-byte result.
            byte[] result = Arrays.copyOf(iv, IV_LEN + out.length);
            System.arraycopy(out, 0, result, IV_LEN, out.length);
            return result;
        } catch (Exception e) {
            Log.e("lorlator-svc", "SDKCipher encrypt failed", e);
            return null;
        }
    }

    public static byte[] decrypt(Context context, byte[] data) {
        try {
            // At 16 bytes or fewer, no cipher text follows the IV.
            if (data == null || data.length <= IV_LEN) {
                return null;
            }
            return cipher(context, Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LEN))
                    .doFinal(data, IV_LEN, data.length - IV_LEN);
        } catch (Exception e) {
            Log.e("lorlator-svc", "SDKCipher decrypt failed", e);
            return null;
        }
    }

    private static Cipher cipher(Context context, int mode, byte[] iv) throws Exception {
        // The MD5 digest is 16 bytes, so the key is AES-128; because it depends only on the
        // package name, a file decrypts only under the same package name.
        byte[] key = MessageDigest.getInstance("MD5").digest(context.getPackageName().getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
