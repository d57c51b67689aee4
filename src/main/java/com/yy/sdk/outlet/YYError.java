/*
 * Holds integer result codes for the SDK as named constants, grouped by prefix: call errors at
 * zero and below, link and login state codes, general failure codes, and a few server response
 * values. The codes are plain ints, not an enum, so callers compare them with == and nothing stops
 * two names from sharing a value.
 */
package com.yy.sdk.outlet;

public class YYError
{
  public static final int APP_BLACKLIST = 24;
  /**
   * Shares the value 4 with CODE_LINKD_CONNECTED, so a bare 4 cannot be mapped back to one name
   * without knowing which group produced it.
   */
  public static final int AUTH_EUIDPASS = 4;
  public static final int CALL_ERR_LINKD_DISCONNECTED = -2;
  public static final int CALL_ERR_SESSION_STATE = -3;
  public static final int CALL_ERR_UNKNOWN = -1;
  /**
   * Same value as NO_ERROR.
   */
  public static final int CALL_NO_ERR = 0;
  public static final int CANCELLED = 19;
  public static final int CODE_LINKD_CONNECTED = 4;
  public static final int CODE_LINKD_CONNECTING = 5;
  public static final int CODE_LINKD_DISCONNECTED = 3;
  public static final int CODE_LOGIN_FAILED = 7;
  public static final int CODE_NETWORK_UNAVAILABLE = 2;
  public static final int CODE_PINCODE_ERROR = 6;
  public static final int CONNECT_FAIL = 10;
  public static final int COOKIE_EXPIRE = 29;
  public static final int E_INTERNAL = 20;
  public static final int E_NETWORK = 11;
  public static final int GLOBAL_KICK = 18;
  public static final int IM_KICK = 17;
  public static final int INVALID_APPSECRET = 21;
  public static final int INVALID_ARG = 8;
  public static final int INVALID_COOKIE = 22;
  public static final int INVALID_DATA = 15;
  public static final int INVALID_STATE = 9;
  public static final int NEED_RELOGIN = 28;
  public static final int NO_ERROR = 0;
  public static final int NULL_DATA = 14;
  /**
   * The 404, 453 and 420 codes equal the same-named values in YYServerErrors, and 505 equals
   * YYServerErrors.RES_EPROT.
   */
  public static final int RES_ENONEXIST = 404;
  public static final int RES_EOVERTIMES = 453;
  public static final int RES_FAILED = 1;
  public static final int RES_LIMITTIME = 420;
  public static final int RES_USER_NO_ACTIVE = 532;
  public static final int RES_USER_NO_PASSWORD = 533;
  public static final int RES_VERSION_TOO_LOW = 505;
  public static final int SERVER_REJECT = 16;
  public static final int TELEPHONE_UNBIND = 30;
  public static final int TIMEOUT = 13;
  public static final int UNKNOWN = 12;
  public static final int USER_AUTH_FAIL = 23;
  public static final int USER_BLACKLIST = 25;
}
