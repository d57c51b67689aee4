/*
 * Holds integer codes for why a call ended and for its end status, as nested constant classes with
 * no logic. Each code is a small index shifted left by 8 bits, so its low byte is always zero and
 * the index sits in the byte above.
 */
package com.yy.sdk.call;

public class CallResult {
	/**
	 * Status values use the same 8-bit shift: 0x100 is 1 << 8 and 0x200 is 2 << 8.
	 */
	public static class CallEndErrorStat {
		public static final int CALLEND_STAT_NORMAL = 0x100;
		public static final int CALLEND_STAT_UNNORMAL = 0x200;
		public static final int STAT_OFFSET = 8;
	}
	
	public static class CallEndReason {
		/**
		 * Worked example: index 0x9 becomes 0x9 << 8 = 0x900. Local reasons take indices 0x1 to
		 * 0x14, and the listing does not follow index order, so 0x9 appears before 0x8 and 0x7 and
		 * 0xD are unused.
		 */
		public static final int OFFSET = 8;
		
		//local side reasons
		public static final int CALLEND_REASON_LOCAL_NORMAL_STOP = 0x1 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_LINKD_DISCONNECTED = 0x2 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_SYSCALL_BUSY = 0x3 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_MEDIA_START_FAIL = 0x4 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_UI_NOTALIVE = 0x5 << OFFSET;
		public static final int CALLEND_REASON_INSUFFICIENT_BALANCE = 0x6 << OFFSET;
		
		public static final int CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL = 0x9 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_REQUEST_CHANNEL_FAIL = 0x8 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_MEDIA_CONNECT_FAIL = 0x10 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_MEDIA_RECORD_FAIL = 0x11 << OFFSET;
		
    	public static final int CALLEND_REASON_LOCAL_NO_PSTARTCALLRES = 0xC << OFFSET;
    	public static final int CALLEND_REASON_LOCAL_NO_PSTARTCALLCONFIRM = 0xB << OFFSET;
		public static final int CALLEND_REASON_LOCAL_NO_PALTERING = 0xA << OFFSET;
		public static final int CALLEND_REASON_LOCAL_REJECT_CALL = 0xE << OFFSET;
			
		public static final int CALLEND_REASON_LOCAL_PEER_NOT_ALIVE = 0xF << OFFSET;
		public static final int CALLEND_REASON_LOCAL_HEATBEAT_TIMEOUT = 0x13 << OFFSET;
		public static final int CALLEND_REASON_LOCAL_PROCESS_CRASHED = 0x12 << OFFSET;
		
		public static final int CALLEND_REASON_LOCAL_CALL_ALREADY_HANDLED = 0x14 << OFFSET;
		
		
		//remote side reasons
		public static final int CALLEND_REASON_REMOTE_NORMAL_STOP = 0x16 << OFFSET;
		
		/**
		 * Remote reasons take indices 0x15 to 0x2E. Every index in this class is distinct across
		 * all groups, so reasons can be compared with ==; a new reason needs an index not yet
		 * taken, such as 0x21.
		 */
		public static final int CALLEND_REASON_REMOTE_EMPATY = 0x15 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_REJECT_CALL_FOR_BLACK_LIST = 0x17 << OFFSET;
			
		public static final int CALLEND_REASON_REMOTE_SYSCALL_BUSY = 0x18 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_GROUP_BUSY = 0x19 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_CALLED_BUSY = 0x1A << OFFSET;
		public static final int CALLEND_REASON_REMOTE_CALLING_BUSY = 0x1B << OFFSET;	
		public static final int CALLEND_REASON_REMOTE_CALLCONNECTED_BUSY = 0x1C << OFFSET;
		
		public static final int CALLEND_REASON_REMOTE_PEER_NOT_ALIVE = 0x23 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL = 0x1D << OFFSET;
		public static final int CALLEND_REASON_REMOTE_MEDIA_CONNECT_FAIL = 0x24 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_MEDIA_RECORD_FAIL = 0x25 << OFFSET;
		
		/**
		 * getCallEndReasonByTimer returns these three, plus REMOTE_JOIN_CHANNEL_FAIL, for remote
		 * signalling timeouts.
		 */
		public static final int CALLEND_REASON_REMOTE_NO_PSTARTCALLRES = 0x20 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_NO_PSTARTCALLCONFIRM = 0x1F << OFFSET;
		public static final int CALLEND_REASON_REMOTE_NO_PALTERING = 0x1E << OFFSET;
		
		public static final int CALLEND_REASON_REMOTE_REJECT_CALL = 0x22 << OFFSET;
		
		
		public static final int CALLEND_REASON_REMOTE_CALL_ALREADY_HANDLED = 0x2B << OFFSET;
		public static final int CALLEND_REASON_REMOTE_USER_NOT_REGISTER = 0x28 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_USER_NOT_ONLINE = 0x29 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_USER_QUERY_TIMEOUT = 0x2A << OFFSET;
		public static final int CALLEND_REASON_REMOTE_QUERY_PHONE_FAIL = 0x2D << OFFSET;
		public static final int CALLEND_REASON_REMOTE_MEDIA_START_FAIL = 0x2C << OFFSET;
		public static final int CALLEND_REASON_REMOTE_HEATBEAT_TIMEOUT = 0x26 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_UI_NOTALIVE = 0x27 << OFFSET;
		public static final int CALLEND_REASON_REMOTE_NOT_SUPPORT_VIDEO = 0x2E << OFFSET;
			
				
		//SIP reason code
		public static final int CALLEND_REASON_SIP_ERROR_STOP = 0x46 << OFFSET;
		/**
		 * SIP reasons take indices 0x46 to 0x48.
		 */
		public static final int CALLEND_REASON_CALLER_NO_STARTCALL = 0x47 << OFFSET;
		public static final int CALLEND_REASON_SIP_NO_ALERTING = 0x48 << OFFSET;
		
		//SERVER exception
		public static final int CALLEND_REASON_SERVER_EXCEPTION = 0x72 << OFFSET;
		/**
		 * Server and detection reasons take indices 0x65 to 0x72; 0x72 << 8 = 0x7200 is the
		 * largest value in the class and still fits in two bytes.
		 */
		public static final int CALLEND_REASON_SERVER_REFUSED_CALL = 0x65 << OFFSET;
		public static final int CALLEND_REASON_SERVER_REFUSED_CALL_INTERERR = 0x66 << OFFSET;
		public static final int CALLEND_REASON_SERVER_REFUSED_CALL_TOTAL_LIMITE = 0x67 << OFFSET;		
		public static final int CALLEND_REASON_SERVER_REFUSED_VIDEO = 0x68 << OFFSET;
				
		public static final int CALLEND_REASON_DETECT_OFFLINE = 0x6E << OFFSET;
		public static final int CALLEND_REASON_DETECT_TIMEOUT1 = 0x6F << OFFSET;
		public static final int CALLEND_REASON_DETECT_TIMEOUT2 = 0x70 << OFFSET;
		
		public static final int CALLEND_REASON_LOCAL_EXCEPTION = 0x71 << OFFSET;
	}
}
