/*
 * An engine event pairs a message string with an optional Bundle, both held through BaseEvent, and
 * EventMsg lists the message strings that EngineEventManager posts and dispatches on.
 */
package com.miui.voip.event;

import android.os.Bundle;

public class EngineEvent extends BaseEvent {

    public EngineEvent(String msg, Bundle bundle) {
        super(msg, bundle);
    }

    public EngineEvent(String msg) {
        super(msg);
    }

    /**
     * EngineEventManager implements this interface so it can name the constants unqualified; its
     * onEvent compares them with equals, so two events with the same string always reach the same
     * handler.
     */
    public interface EventMsg {

        String EVENT_TURN_ON_ENGINE = "event_turn_on_engine";

        String EVENT_TURN_OFF_ENGINE = "event_turn_off_engine";

        String EVENT_INIT_ENGINES = "event_init_engines";

        String EVENT_LOAD_SIM_STATUS_COMPLETE = "event_load_sim_status_complete";

        String EVENT_UPDATE_SIM_STATUS = "event_update_sim_status";

        String EVENT_SAVE_ACTIVATED_INFO = "event_save_activated_info";

        String EVENT_TRY_ACTIVATE_ENGINE = "event_try_activate_engine";

        String EVENT_ACTIVATE_ENGINE = "event_activate_engine";

        String EVENT_CHECK_ACTIVATED_STATUS = "event_check_activated_status";

        String EVENT_LOCAL_SERVICE_CONNECTED = "event_local_service_connected";

        String EVENT_ACTIVATE_COMPLETE = "event_activate_complete";

        String EVENT_CHECK_LOGOUTED_STATUS = "event_check_logouted_status";

    }

}
