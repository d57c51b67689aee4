package com.yy.sdk.stat;

import java.io.Serializable;

/**
 * One marshalled stat packet waiting to be sent, with its sequence id and uri.
 */
public class HistoryItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] mData;
    public int seq;
    public int uri;
}
