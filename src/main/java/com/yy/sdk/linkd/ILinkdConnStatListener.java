/*
 * Callback through which a listener receives the link connection status as an int.
 */
package com.yy.sdk.linkd;

public interface ILinkdConnStatListener {

    void onLinkdConnStat(int stat);
}
