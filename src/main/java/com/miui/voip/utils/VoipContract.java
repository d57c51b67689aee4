/*
 * Extends miui.provider.VoipContract with app-side constants: broadcast action names, intent extra
 * keys and a content Uri for contact status.
 */
package com.miui.voip.utils;

import android.net.Uri;

/**
 * AUTHORITY_URI used below comes from the parent class, since it is neither declared nor imported
 * here.
 */
public class VoipContract extends miui.provider.VoipContract {

    /**********************
     * VOIP Contacts Data *
     **********************/
    public static final int MAKE_CALL_FROM_LIST_ICON = 7;

    /****************
     * Activate
     ***************/
    public static final String ACTIVATE_COMPLETE_ACTION ="com.miui.voip.action.ACTIVATE_COMPLETE";

    /**
     * Extra keys are plain strings; code elsewhere may use the same literal text, so renaming a
     * value here needs a matching change there.
     */
    public static final String EXTRA_ACTIVATE_STATUS ="extra_activate_status";

    /***************
     * Load Sim Status
     ***********************/
    public static final String LOAD_SIM_STATUS_COMPLETE_ACTION = "com.miui.voip.action.LOAD_SIM_STATUS_COMPLETE";


    /******************
     * Global utils
     ***************/
    public static final String EXTRA_TURN_ON_VOIP_MSG = "extra_turn_on_voip_msg";

    public static final String EXTRA_PUSH_MESSAGE_ID = "extra_push_message_id";

    /*****************
     * call state
     ************/
    public static final Uri CONTACT_STATUS_URI = Uri.withAppendedPath(AUTHORITY_URI, "contact_status");

}
