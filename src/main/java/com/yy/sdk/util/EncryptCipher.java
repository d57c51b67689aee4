package com.yy.sdk.util;

/**
 * RC4 over a whole stream, in place: one key stream for what is sent (encrypt) and another, from
 * the same key, for what is received (decrypt), as each side of a link keeps its own pair.
 */
public class EncryptCipher {
    private final Rc4 mEncrypt;
    private final Rc4 mDecrypt;

    public EncryptCipher(byte[] key) {
        mEncrypt = new Rc4(key);
        mDecrypt = new Rc4(key);
    }

    public void encrypt(byte[] data) {
        mEncrypt.process(data);
    }

    public void decrypt(byte[] data) {
        mDecrypt.process(data);
    }

    private static class Rc4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = k;
            }
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
                swap(k, m);
            }
        }

        synchronized void process(byte[] data) {
            for (int k = 0; k < data.length; k++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                swap(i, j);
                data[k] ^= s[(s[i] + s[j]) & 0xFF];
            }
        }

        private void swap(int a, int b) {
            int t = s[a];
            s[a] = s[b];
            s[b] = t;
        }
    }
}
