/*
 * Single shared hub for call-screen animation events. Views such as CircleImageView call its
 * OnAnimatorChanged methods, and it forwards each call by index to the listeners added through
 * registerListener, in registration order.
 */
package com.miui.voip.call.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有动画事件从此处统一进入，对外统一从此处分发给各监听者。
 * 
 */
public class AnimatorObservable implements OnAnimatorChanged {

	private static AnimatorObservable mInstance = null;
	private List<OnAnimatorChanged> mAnimatorListeners = new ArrayList<OnAnimatorChanged>();

	/**
	 * Creates the one instance lazily under the class lock, so concurrent first callers all
	 * receive the same object.
	 */
	public static AnimatorObservable createInstacne() {
		synchronized (AnimatorObservable.class) {
			if (mInstance == null) {
				mInstance = new AnimatorObservable();
			}
			return mInstance;
		}
	}

	/**
	 * Null is ignored, and duplicates are detected by identity rather than equals, so a listener
	 * registered twice still gets each event once.
	 */
	public void registerListener(OnAnimatorChanged listener) {
		if (listener != null) {
			for (int i = 0; i < mAnimatorListeners.size(); ++i) {
				if(mAnimatorListeners.get(i) == listener) {
				       return;
				   }
			}
			mAnimatorListeners.add(listener);
		}
	}

	/**
	 * Removes only the first identity match; a null or unknown listener changes nothing.
	 */
	public void unRegisterListener(OnAnimatorChanged listener) {
		if (listener != null) {
			for (int i = 0; i < mAnimatorListeners.size(); ++i) {
				if(mAnimatorListeners.get(i) == listener) {
				       mAnimatorListeners.remove(i);
				       return;
				   }
			}
		}
	}

	
	@Override
	public void onAnimatorPause() {
		for(int i=0;i<mAnimatorListeners.size();i++)
	        mAnimatorListeners.get(i).onAnimatorPause();
	}
	

	@Override
	public void onAnimatorResume() {
		for(int i=0;i<mAnimatorListeners.size();i++)
	        mAnimatorListeners.get(i).onAnimatorResume();
	}
	

	@Override
	public void onViewTouchDown(View v, boolean inRange) {
		for(int i=0;i<mAnimatorListeners.size();i++)
	        mAnimatorListeners.get(i).onViewTouchDown(v,inRange);
	}
	

	@Override
	public void onViewTouchUp(View v) {
		for(int i=0;i<mAnimatorListeners.size();i++)
	        mAnimatorListeners.get(i).onViewTouchUp(v);
	}

	
	@Override
	public void onViewMove(View v) {
		for(int i=0;i<mAnimatorListeners.size();i++)
	        mAnimatorListeners.get(i).onViewMove(v);
	}

}
