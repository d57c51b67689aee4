/*
 * Declares one callback that receives a boolean network availability flag.
 */
package com.lorlator.mobile.video.network;

public interface INetworkStateListener {
    void onNetworkStateChanged(boolean available);
}
