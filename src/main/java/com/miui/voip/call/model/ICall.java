package com.miui.voip.call.model;

import java.util.List;

public interface ICall {
    String getPhoneNumber();
    List<String> getPhoneNumbers();

    // Get sim user chose at last call, if it's first call return -1.
    long getLastSimId();
    String getLastPhoneNumber();
    int getBlockType();
    long getContactId();
    String getName();
    String getSessionId();

    int getCallState();
    int getLastCallState();
    int getPhoneState();
    int getCallType();
    boolean isCallingOut();
    int getDisconnectCause();

    long getStartTime();
    long getConnectTime();
    long getDisconnectTime();

}
