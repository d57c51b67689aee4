package com.yy.sdk.call;

class CallControllerResumeRunnable implements Runnable {
	final CallController$2 outer;

	CallControllerResumeRunnable(CallController$2 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.controller.exchangeInfo(outer.controller.mInternalCall,
				"pauseCall", "0");
		outer.controller.mUIHandler.postDelayed(outer.controller.mExchangeResumeInfoRunnable, 5000L);
	}
}
