/*
 * Groups plain holders with public fields that carry call data for outgoing setup, incoming setup,
 * status updates, hang-up and disconnect. The constructors store the given references and arrays
 * as they are, with no checks and no copies, so the holder and the caller share the same arrays.
 * OutgoingInfo has no session id, while the other four holders each carry one, which is how those
 * events name the call they belong to.
 */
package com.miui.voip.call.model;

public class CallInfo {
    public static class OutgoingInfo {
        public String fromNumber;
        public String[] toNumbers;
        public String toName;
        public long contactId;
        public int callType;
        public int callFrom;

        public OutgoingInfo(String fromNum, String[] toNums, String toName,
                            long contactId, int callType, int callFrom) {
            this.fromNumber = fromNum;
            this.toNumbers = toNums;
            this.toName = toName;
            this.contactId = contactId;
            this.callType = callType;
            this.callFrom = callFrom;
        }
    }

    public static class IncomingInfo {
        public String[] fromNumbers;
        public String sessionId;
        public int callType;
        public byte[] extraInfo;

        public IncomingInfo(String[] fromNumbers, String sessionId,
                            int callType, byte[] extraInfo) {
            this.fromNumbers = fromNumbers;
            this.sessionId = sessionId;
            this.callType = callType;
            this.extraInfo = extraInfo;
        }
    }

    public static class CallStatusInfo {
        public String sessionId;
        public String number;
        public int statusType;

        public CallStatusInfo(String sessionId, String number, int status) {
            this.sessionId = sessionId;
            this.number = number;
            this.statusType = status;
        }
    }

    public static class HangupInfo {
        public String sessionId;
        public int disconnectCause;

        /**
         * The reason argument is stored as the disconnect cause.
         */
        public HangupInfo(String session, int reason) {
            sessionId = session;
            disconnectCause = reason;
        }
    }

    public static class DisconnectInfo {
        public String sessionId;

        public DisconnectInfo(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
