/*
 * Runs byte buffers through an EncryptCipher built from the key given to setKey. Until a key is
 * set, both directions pass data through unchanged. encrypt leaves the source rewound and returns
 * a new buffer wrapping the encrypted copy, while decrypt overwrites the input buffer in place.
 */
package com.yy.sdk.util;

import java.nio.ByteBuffer;

public class RC4Crypt {
    private EncryptCipher mJavaCrypt;
    private byte[] mKey;

    public void setKey(byte[] key) {
        this.mKey = key;
        this.mJavaCrypt = new EncryptCipher(this.mKey);
    }

    public ByteBuffer encrypt(ByteBuffer outBuffer) {
        if (this.mKey == null) {
            return outBuffer;
        }
        if (this.mJavaCrypt == null) {
            return null;
        }
        // The array is sized to limit, not remaining, so the buffer's position must be 0 or get
        // throws BufferUnderflowException.
        byte[] orig = new byte[outBuffer.limit()];
        outBuffer.get(orig);
        outBuffer.rewind();
        this.mJavaCrypt.encrypt(orig);
        return ByteBuffer.wrap(orig);
    }

    public boolean decrypt(ByteBuffer inBuffer) {
        if (this.mKey == null) {
            return true;
        }
        if (this.mJavaCrypt == null) {
            return false;
        }
        byte[] orig = new byte[inBuffer.limit()];
        inBuffer.get(orig);
        this.mJavaCrypt.decrypt(orig);
        // clear, put, flip leaves position 0 and limit equal to the decrypted length, ready for
        // reading.
        inBuffer.clear();
        inBuffer.put(orig);
        inBuffer.flip();
        return true;
    }
}
