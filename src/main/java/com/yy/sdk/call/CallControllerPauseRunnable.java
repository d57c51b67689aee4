/*
 * Sends a pauseCall value of "1" for the controller's internal call, then posts the controller's
 * pause-exchange runnable on its UI handler after 5000 ms.
 */
package com.yy.sdk.call;

class CallControllerPauseRunnable implements Runnable {
	final CallController controller;

	CallControllerPauseRunnable(CallController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.exchangeInfo(controller.mInternalCall,
				"pauseCall", "1");
		controller.mUIHandler.postDelayed(controller.mExchangePauseInfoRunnable, 5000L);
	}
}
