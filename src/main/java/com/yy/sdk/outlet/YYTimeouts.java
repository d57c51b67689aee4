/*
 * Keeps two mutable static timeouts in milliseconds, starting at 20000 for TCP connect and 15000
 * for IP read. reset retunes both from the current network type.
 */
package com.yy.sdk.outlet;

import android.content.Context;

import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

public class YYTimeouts
{

  public static int IP_READ_TIMEOUT = 15000;

  public static int TCP_CONN_TIMEOUT = 20000;

  private static void set2G()
  {
    Log.v("lorlator-biz", "YYConstants.set2G");
    TCP_CONN_TIMEOUT = 25000;
    IP_READ_TIMEOUT = 20000;
  }

  private static void set3G()
  {
    Log.v("lorlator-biz", "YYConstants.set3G");
    TCP_CONN_TIMEOUT = 10000;
    IP_READ_TIMEOUT = 12000;
  }

  private static void setWiFi()
  {
    Log.v("lorlator-biz", "YYConstants.setWiFi");
    TCP_CONN_TIMEOUT = 8000;
    IP_READ_TIMEOUT = 10000;
  }

  public static void reset(Context context)
  {
    int networkType = Utils.getMyNetworkType(context);
    // Type 2 calls set2G and type 3 calls set3G. Every other value, unknown ones too, falls
    // through to setWiFi, which gives 8000 ms to connect and 10000 ms to read.
    if (networkType == 2)
    {
      set2G();
      return;
    }
    if (networkType == 3)
    {
      set3G();
      return;
    }
    setWiFi();
  }
}
