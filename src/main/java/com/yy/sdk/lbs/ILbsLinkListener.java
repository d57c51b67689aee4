/*
 * Callback contract reporting whether an LBS link connection succeeded.
 */
package com.yy.sdk.lbs;

public abstract interface ILbsLinkListener {
	public void onLbsLinkConnect(boolean success);
}
