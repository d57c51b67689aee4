/*
 * Checked exception thrown by the decoding helpers. One constructor covers a buffer that ran out
 * of bytes, the other a length or count beyond bounds.
 */
package com.yy.sdk.proto;

import java.nio.BufferUnderflowException;

public class InvalidProtocolData extends Exception {

    private static final long serialVersionUID = 1L;
    public static final int ERROR_LEN = 1;

    public InvalidProtocolData(BufferUnderflowException e) {
        super("Protocol data format is not correct");
    }

    public InvalidProtocolData(int err) {
        super("Length or size in protocol data exceeds limit");
    }
}
