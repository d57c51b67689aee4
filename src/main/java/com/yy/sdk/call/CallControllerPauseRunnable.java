package com.yy.sdk.call;

class CallControllerPauseRunnable implements Runnable {
	final CallController$2 outer;

	CallControllerPauseRunnable(CallController$2 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.controller.exchangeInfo(outer.controller.mInternalCall,
				"pauseCall", "1");
		outer.controller.mUIHandler.postDelayed(outer.controller.mExchangePauseInfoRunnable, 5000L);
	}
}
