/*
 * Holds a single named int constant for an auth type, with no instance state.
 */
package com.yy.sdk.proto.lbs;

public class LoginLbsAuthType {
    public static final int COOKIE = 3;
}
