/*
 * A user data event carries a message and an optional Bundle through BaseEvent; EventMsg names the
 * four messages that UserDataEventManager dispatches in its onEvent.
 */
package com.miui.voip.event;

import android.os.Bundle;

public class UserDataEvent extends BaseEvent {

    public UserDataEvent(String msg, Bundle bundle) {
        super(msg, bundle);
    }

    public UserDataEvent(String msg) {
        super(msg);
    }

    public interface EventMsg {

        String EVENT_UPDATE_CONTACTS_DATA = "event_update_contacts_data";

        String EVENT_QUERY_ACTIVATED_DATA = "event_query_activated_data";

        String EVENT_POWER_CONNECTED = "event_power_connected";

        String EVENT_LOAD_DATA_IMMEDIATELY = "event_load_data_immediately";

    }

}
