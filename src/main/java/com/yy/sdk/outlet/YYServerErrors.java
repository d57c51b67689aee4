/*
 * Names the numeric response codes of the server side as int constants in a final class. The
 * values follow HTTP-like bands: 200 to 204 for success or acceptance, 300 for retry, 400 to 453
 * for request, permission and limit errors, 500 to 599 for service, login, cookie and pincode
 * errors, and 1016 to 1033 for call and phone conditions. 788 stands alone outside these bands.
 */
package com.yy.sdk.outlet;

public final class YYServerErrors
{
  /**
   * RES_SUCCESS alone does not cover RES_ACCEPTED at 202 or RES_NOCHANGED at 204.
   */
  public static final int RES_ACCEPTED = 202;
  /**
   * The 1016 to 1033 range covers call preconditions on the caller, the callee and the phone. 1025
   * to 1028 and 1030 have no name here.
   */
  public static final int RES_AIRPLANE_MODE = 1018;
  public static final int RES_APP_BLACKLIST = 530;
  public static final int RES_BUFOVERFLOW = 419;
  public static final int RES_CALLEE_PHONE_NOT_SUPPORT = 1023;
  public static final int RES_CALLER_MONEY_NOT_ENOUGH = 1031;
  public static final int RES_CALLER_PHONE_NOT_BOUND = 1020;
  public static final int RES_CALLER_PHONE_NOT_SUPPORT = 1022;
  public static final int RES_CALLER_REGION_NOT_SUPPORT = 1021;
  public static final int RES_CALLER_SIM_ABSENT = 1019;
  public static final int RES_COOKIE_TIMEOUT = 529;
  public static final int RES_CREDIT_BLACK_FORBIDEN = 1032;
  public static final int RES_CREDIT_FORBIDEN = 1029;
  public static final int RES_EACCESS = 405;
  /**
   * Three limits on adding buddies sit at 510 to 512, next to 513 for the mobile quota.
   */
  public static final int RES_EADDBUDDYTOOMUCHFORBUDDY = 512;
  public static final int RES_EADDBUDDYTOOMUCHFORME = 511;
  public static final int RES_EADDBUDDYTOOMUCHTODAY = 510;
  public static final int RES_EAUTH = 401;
  public static final int RES_EBUFOVR = 554;
  public static final int RES_EBUSY = 504;
  public static final int RES_ECONFLICT = 409;
  public static final int RES_ECONNECT = 555;
  public static final int RES_ECONNMISS = 553;
  public static final int RES_ECONNURS = 417;
  public static final int RES_EDAEMON = 551;
  public static final int RES_EDATANOSYNC = 506;
  public static final int RES_EDBERROR = 415;
  public static final int RES_EDBNVALID = 416;
  public static final int RES_EHASHTYPE = 557;
  public static final int RES_ELOCATE = 559;
  /**
   * 404 here and 508 in RES_ENONEXIST_REAL both mean the thing does not exist, so a check for
   * absence may need to test both.
   */
  public static final int RES_ENONEXIST = 404;
  public static final int RES_ENONEXIST_REAL = 508;
  public static final int RES_ENOTENOUGH = 507;
  public static final int RES_EOVERTIMES = 453;
  public static final int RES_EPACKET = 558;
  public static final int RES_EPARAM = 414;
  public static final int RES_EPERM = 403;
  public static final int RES_EPROT = 505;
  public static final int RES_EQUOTA = 406;
  public static final int RES_EQUOTA_MOBILE = 513;
  public static final int RES_EREQUEST = 400;
  public static final int RES_ERETRY = 300;
  public static final int RES_ESENDREQ = 556;
  public static final int RES_ESERVICE = 550;
  public static final int RES_ETIMEOUT = 408;
  /**
   * 788 lies outside every other band.
   */
  public static final int RES_ETOGROUPLIMIT = 788;
  public static final int RES_ETRUNKCLI = 599;
  public static final int RES_EUNKNOWN = 500;
  public static final int RES_EUNUSABLE = 552;
  public static final int RES_EVOLATILE = 407;
  public static final int RES_FORBIN_BY_SERVER = 1017;
  public static final int RES_INVALID_APPSECRET = 526;
  public static final int RES_INVALID_COOKIE = 527;
  public static final int RES_IS_EMULATOR = 1033;
  public static final int RES_LADNLIN_PHONE = 1024;
  public static final int RES_LIMITTIME = 420;
  public static final int RES_LIMITUSER = 580;
  public static final int RES_LOGIN_TIMEOUT = 523;
  public static final int RES_MCNOEXISIT = 509;
  public static final int RES_NOCHANGED = 204;
  public static final int RES_NODEMOVED = 418;
  /**
   * Pincode codes run from 521 to 525, with the login timeout at 523 between them.
   */
  public static final int RES_PINCODE_ERROR = 521;
  public static final int RES_PINCODE_EXISTS = 522;
  public static final int RES_PINCODE_NOEXIST = 524;
  public static final int RES_PINCODE_SEND_ERROR = 525;
  public static final int RES_QUERY_TIMEOUNT = 1016;
  public static final int RES_SUCCESS = 200;
  public static final int RES_USER_AUTH_FAIL = 528;
  public static final int RES_USER_BLACKLIST = 531;
}
