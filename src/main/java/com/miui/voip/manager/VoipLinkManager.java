/*
 * Exposes one lazily created instance through a holder class, holding only a log tag and a
 * constant limit of 3000, with no instance state or behavior.
 */
package com.miui.voip.manager;

import com.miui.voip.utils.LogUtils;

public class VoipLinkManager {
	private static final String TAG = LogUtils.getCallTag(VoipLinkManager.class);

	private static final int LINK_TIMEOUT_LIMIT = 3000;

	/*-***********************************
	 * Single instance.
	 *************************************/
	public static VoipLinkManager getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final VoipLinkManager INSTANCE = new VoipLinkManager();
	}

	private VoipLinkManager() {
	}
}
