/*
 * Sends a pauseCall value of "0" for the controller's internal call, then posts the controller's
 * resume-exchange runnable on its UI handler after 5000 ms.
 */
package com.yy.sdk.call;

class CallControllerResumeRunnable implements Runnable {
	final CallController controller;

	CallControllerResumeRunnable(CallController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.exchangeInfo(controller.mInternalCall,
				"pauseCall", "0");
		controller.mUIHandler.postDelayed(controller.mExchangeResumeInfoRunnable, 5000L);
	}
}
