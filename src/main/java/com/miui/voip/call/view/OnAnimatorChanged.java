/*
 * Callbacks that AnimatorObservable fans out: pause, resume, and touch down, move and up on a
 * view.
 */
package com.miui.voip.call.view;

import android.view.View;

public interface OnAnimatorChanged {
	public void onAnimatorPause();
	public void onAnimatorResume();
	public void onViewTouchDown(View v, boolean inRange);
	public void onViewMove(View v);
	public void onViewTouchUp(View v);
}
