/*
 * Lists the column names fetched as basic user info; the list is filled with the telephone column
 * once, at class load.
 */
package com.yy.sdk.userinfo;

import java.util.ArrayList;

public class AppUInfoConfig {
    
    // Basic user info columns 基本用户信息
    public static final String COL_TELEPHONE = "telphone";
    
    public static final ArrayList<String> BASIC_USER_INFO_COLS = new ArrayList<String>();
    
    static {
        BASIC_USER_INFO_COLS.add(COL_TELEPHONE);
    }
}
