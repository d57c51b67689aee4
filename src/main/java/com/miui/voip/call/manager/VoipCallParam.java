package com.miui.voip.call.manager;

import android.util.SparseArray;

import com.miui.voiptalk.engine.VoipCallState;

import java.util.HashSet;
import java.util.Set;

public class VoipCallParam implements VoipCallState {

	/**
	 * Each event carries an int type. The 1xx types are in-call events, 2xx and 2xxx are hang-ups,
	 * 3xxx are finishes, 4xxx are UI updates and 5xxx are deprecated switching events.
	 */
	public enum CallEvent {
		//conversation event
		/*Inner event invisible to user*/
		EVENT_RECEIVE_CALL(0),

		/*Caller:EVENT_REMOTE_RING - ->connected   Callee:EVENT_MEDIA_ESTABLISHED - -> connected*/
		EVENT_REMOTE_RING(101),

		/*Conversation is established, state 101 and state connecting will occur*/
		EVENT_REMOTE_ANSWER(102),

		/*Optional item*/
		EVENT_BAD_NETWORK_WARNING(103),

		/*Optional item*/
		EVENT_NORMAL_NETWORK(104),

		/*Optional item*/
		EVENT_CALLEE_OFFLINE(105),

		/*Callee has answered, connected*/
		EVENT_MEDIA_ESTABLISHED(106),

		/*Video first frame arrived*/
		EVENT_FIRST_VIDEO_ARRIVAL(107),

		/*Optional item*/
		EVENT_REMOTE_ENABLE_CAMERA(108),

		/*Optional item*/
		EVENT_REMOTE_DISABLE_CAMERA(109),

		/*Call types switching to request events*/
		EVENT_REMOTE_REQUEST_SWITCH_CALL_TYPE(110),

		/*The call type switch request is accepted*/
		EVENT_REMOTE_ANSWER_SWITCH_CALL_TYPE(111),

		/*The call type switch request is rejected*/
		EVENT_REMOTE_REFUSE_SWITCH_CALL_TYPE(112),

		//hand up event
		EVENT_HAND_UP_FOR_NORMAL(201),
		EVENT_HAND_UP_FOR_BUSY(202),
		EVENT_HAND_UP_DECLINE(203),

		/* A media exceptions caused by HANG_UP problems*/
		EVENT_HANG_UP_FOR_MEDIA_EXCEPTION(204),

		/* The call was accepted by another logged-in device; no processing logic is required*/
		EVENT_HAND_UP_FOR_MULTI_DEVICE_OTHER_ACCEPT(205),

		/* The call was terminated on another logged-in device; no processing logic is required*/
		EVENT_HAND_UP_FOR_MULTI_DEVICE_OTHER_TERMINAL(206),

		/* Other device correspondence timeout; logic processing is required*/
		EVENT_HAND_UP_FOR_TIME_OUT(207),

		/* After the conversation is established, the server proactively disconnects the connection (usually the conversation time is too long to exceed the maximum time); logic processing is required*/
		EVENT_HAND_UP_FOR_CONNECTION_TERMINAL(208),

		/* ICE connection synchronization failed; logic processing is required*/
		EVENT_HAND_UP_FOR_ICE_SYNCFAILURE(209),

		/* Other reasons such as session conflict/network offline/reset phone/session kill/multi-terminal concurrency; logic processing is required*/
		EVENT_HAND_UP_FOR_NETWORK_EXCEPTION(210),

		/* Calls too often*/
		EVENT_CALL_TOO_OFTEN(211),

		/* Phones using the same account are making calls at the same time*/
		EVENT_OTHER_DEVICE_INCALL(212),

		/* Callee offline; cannot conduct a conversation*/
		EVENT_CALLEE_OFF_LINE(213),

		/* The other party does not turn on voice*/
		EVENT_NOT_SUPPORT_VOIP(214),

		/* The other party's voice was turned off before the conversation*/
		EVENT_OTHER_CLOSE_VOIP(215),

		/* Remote server failure*/
		EVENT_REMOTE_SERVER_FAILURE(216),

		/*local busy*/
		EVENT_HANG_UP_SELF_FOR_BUSY(217),

		/*The call is cut off by the system phone*/
		EVENT_HAND_UP_SYSTEM_PHONE(230),

		/* Video calls are not supported*/
		EVENT_NOT_SUPPORT_VIDEO(231),

		/* Subscribers got off line during the conversation*/
		EVENT_HANG_UP_FOR_LINK_OFFLINE(232),

		/* There is no response for a long time during the conversation process, suspected of offline disconnection*/
		EVENT_HANG_UP_FOR_LINK_TIMEOUT(233),

		/* Hang up because of media exceptions during the conversation process*/
		EVENT_HANG_UP_FOR_LINK_MEDIA_EXCEPTION(234),

		//active call event
		/* Receives a reply from the other party*/
		EVENT_ACTIVE_ANSWER(1001),

		/* The caller actively drops the call*/
		EVENT_HAND_UP_OF_ACTIVE_DROP(2001),

		/* The caller actively rejects the call*/
		EVENT_HAND_UP_OF_ACTIVE_REJECT(2002),

		/* The call was dropped passively*/
		EVENT_HAND_UP_OF_PASSIVE_DROP(2003),

		/* The call has been in a normally disconnected state for some reason*/
		EVENT_CALL_FINISH_OF_NORMAL(3001),

		/* If the call line has already hung up while making a call, the call will end immediately*/
		EVENT_CALL_FINISH_OF_IMMEDIATELY(3002),

		/*The call duration changes*/
		EVENT_UI_UPDATE_ELAPSED_TIME(4001),

		/*The signal strength changes*/
		EVENT_UI_UPDATE_NET_SINGAL(4002),

		/*The mute status changes*/
		EVENT_UI_UPDATE_MUTE_STATE(4003),

		//switch call event
		/*Switch call failed*/
		@Deprecated
		EVENT_SWITCH_CALL_OF_FAILED(5001),

		/*Switch call request*/
		@Deprecated
		EVENT_ACTIVE_SWITCH_CALL(5002);

		/**
		 * The constructor always overwrites the -1.
		 */
		private int mType = -1;

		private CallEvent(int type) {
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}

	// 常量
	public static final int ACTIVE_ANSWER = 1001;
	/**
	 * These values repeat CallEvent types and must be kept equal to them by hand.
	 */
	public static final int HAND_UP_OF_ACTIVE_DROP = 2001;
	public static final int HAND_UP_OF_ACTIVE_REJECT = 2002;
	public static final int HAND_UP_OF_PASSIVE_DROP = 2003;
	public static final int CALL_FINISH_OF_NORMAL = 3001;
	public static final int CALL_FINISH_OF_IMMEDIATELY = 3002;
	public static final int UI_UPDATE_ELAPSED_TIME = 4001;
	public static final int UI_UPDATE_NET_SINGAL = 4002;
	public static final int UI_UPDATE_MUTE_STATE = 4003;
	@Deprecated
	public static final int SWITCH_CALL_OF_FAILED = 5001;
	@Deprecated
	public static final int ACTIVE_SWITCH_CALL = 5002;

	private final static int ONE_HUNDRED_CONSTANT = 100;
	private final static int TWO_HUNDRED_CONSTANT = 200;
	private final static int TWO_THOUSAND_CONSTANT = 2000;
	private final static int ONE_THOUSAND_CONSTANT = 1000;

	private final static SparseArray<CallEvent> sMsgEvents = new SparseArray<CallEvent>();
	private final static Set<CallEvent> sHangUpEvents = new HashSet<CallEvent>();

	static {
		// This runs once at class load. A CallEvent added with a type in those ranges joins the
		// hang-up set with no other change.
		for (CallEvent event : CallEvent.values()) {
			int type = event.getType();
			// Types must be unique, because a repeated type replaces the earlier event in this
			// lookup.
			sMsgEvents.put(type, event);
			if (isHangUpType(type)) {
				sHangUpEvents.add(event);
			}
		}
	}

	private static boolean isHangUpType(int type) {
		// A type counts as a hang-up only when it lies strictly between 200 and 300 or strictly
		// between 2000 and 3000. Example: 211 - 200 = 11 lies in (0, 100), so 211 counts; 200, 300
		// and 3001 don't.
		return ((type - TWO_HUNDRED_CONSTANT) > 0 && (type - TWO_HUNDRED_CONSTANT) < ONE_HUNDRED_CONSTANT)
				|| ((type - TWO_THOUSAND_CONSTANT) > 0 && (type - TWO_THOUSAND_CONSTANT) < ONE_THOUSAND_CONSTANT);
	}
	
	public static boolean isLinkedHangupType(int type){
		// Only the three link hang-ups, 232 to 234, match here; all three are also in the hang-up
		// set.
		return (type == VoipCallParam.CallEvent.EVENT_HANG_UP_FOR_LINK_MEDIA_EXCEPTION.getType() ||
				type == VoipCallParam.CallEvent.EVENT_HANG_UP_FOR_LINK_OFFLINE.getType() ||
				type == VoipCallParam.CallEvent.EVENT_HANG_UP_FOR_LINK_TIMEOUT.getType());
	}

	public static CallEvent getEventType(int type) {
		// Returns null for a type that no CallEvent carries.
		return sMsgEvents.get(type);
	}

	public static boolean isHangUpEvent(CallEvent event) {
		// Gives the same answer as isHangUpType on the event's type, read from the set built at
		// load.
		return sHangUpEvents.contains(event);
	}
}
