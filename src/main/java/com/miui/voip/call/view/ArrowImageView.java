/*
 * Plays a looping hint animation on an arrow image, and a one-shot lift into a raised, shrunken
 * pose. The loop chains two animator sets through their end listeners: translateFadeIn fades the
 * view out while it moves up 35px, then translateFadeOut waits 600ms and fades it back in while it
 * rises from 35px below its base, then hides it and restarts translateFadeIn after 1000ms.
 * playArrowMoveUpAnimator stops the loop, lifts the view 195px and scales it to 0.77, and on a
 * natural finish restarts the loop around that raised position. The cancel methods reset the pose
 * and null the sets.
 */
package com.miui.voip.call.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import miui.view.animation.CubicEaseInOutInterpolator;
import miui.view.animation.CubicEaseOutInterpolator;

public class ArrowImageView extends ImageView {
	

	private static final long TRANSLATE_TIME = 400L;
	private static final long TRANSLATE_OUT_STAY_DELAY = 1000L;
	private static final float TRANSLATE_DISTANCE = 35f;
	private static final long TRANSLATE_OUT_DELAY = 600L;
	private static final float TRANSLATE_MOVE_UP_DISTANCE = 195f;
	private static final long TRANSLATE_MOVE_UP_DURATION = 350L;
	private AnimatorSet translateFadeIn,translateFadeOut;
	private AnimatorSet moveUpAnim;

	public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArrowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArrowImageView(Context context) {
		super(context);
	}

	/*
	 * 循环的上下移动动画
	 * isInitAnim参数：true 为入口点开始走重新添加的循环执行；false 为上移之后的01循环
	 */
	public void playArrowRepeatTranslateAnimator(boolean isInitAnim) {
		// Base offset subtracted from every loop keyframe: 0 at rest, 195 after the lift, so that
		// the loop then oscillates around -195.
		float translateYStartPoint = 0f;
        if (isInitAnim){
        	/*
        	 * 从原位置开始常规的上下移动动画
        	 */
    		setScaleX(1f);
    		setScaleY(1f);
    		setTranslationY(0);
        }else{
        	/*
        	 * icon 跑动的起点，终点。
        	 */
        	translateYStartPoint = TRANSLATE_MOVE_UP_DISTANCE;
    		setScaleX(0.77f);
    		setScaleY(0.77f);
    		setTranslationY(-TRANSLATE_MOVE_UP_DISTANCE);
        }
		// The sets keep the base offset they were built with, which is why both cancel methods
		// null them. With isInitAnim false the fade-out runs -195 to -230 and the fade-in runs
		// -160 to -195.
		if (translateFadeIn == null) {
			/*
			 * 第一次进来的时候声明各个动画
			 */
			translateFadeIn = new AnimatorSet();
			translateFadeOut = new AnimatorSet();
			
			/*
			 * 执行顺序反过来写
			 */
			ObjectAnimator translateFadeOutY = ObjectAnimator.ofFloat(this, TRANSLATION_Y, 0f - translateYStartPoint, -TRANSLATE_DISTANCE - translateYStartPoint);
			ObjectAnimator alphaFadeOut = ObjectAnimator.ofFloat(this, ALPHA, 1f,0f);
			translateFadeIn.setDuration(TRANSLATE_TIME);
			translateFadeIn.setInterpolator(new CubicEaseInOutInterpolator());
			translateFadeIn.playTogether(translateFadeOutY,alphaFadeOut);
			
			ObjectAnimator translateFadeInY = ObjectAnimator.ofFloat(this, TRANSLATION_Y, TRANSLATE_DISTANCE - translateYStartPoint, 0f - translateYStartPoint);
			ObjectAnimator alphaFadeIn = ObjectAnimator.ofFloat(this, ALPHA,0f, 1f);
			translateFadeOut.setDuration(TRANSLATE_TIME);
			translateFadeOut.setStartDelay(TRANSLATE_OUT_DELAY);
			translateFadeOut.setInterpolator(new CubicEaseOutInterpolator());
			translateFadeOut.playTogether(translateFadeInY,alphaFadeIn);
			
			translateFadeIn.addListener(new AnimatorListenerAdapter() {
				// AnimatorSet.cancel() reports cancel and then end, so this flag stops a canceled
				// set from chaining into the next phase; it is cleared again on each start.
				boolean isAnimationCancel = false;
				
				@Override
				public void onAnimationStart(Animator animation) {
					setVisibility(View.VISIBLE);
					isAnimationCancel = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimationCancel = true;
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					if(translateFadeOut != null && !isAnimationCancel)
						translateFadeOut.start();
				}
			});
			
			translateFadeOut.addListener(new AnimatorListenerAdapter() {
				boolean isAnimationCancel = false;
				
				@Override
				public void onAnimationStart(Animator animation) {
					isAnimationCancel = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimationCancel = true;
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Hides the view even after a cancel. The 1000ms delay is set only here, so
					// the first cycle starts at once and every later one waits.
					setVisibility(View.GONE);
					if(translateFadeIn != null && !isAnimationCancel) {
						translateFadeIn.setStartDelay(TRANSLATE_OUT_STAY_DELAY);
						translateFadeIn.start();
					}
				}
			});
			
		}
		// isStarted is also true during a start delay, so repeated calls while the first phase is
		// pending or running do not restart it.
		if(!translateFadeIn.isStarted()) {
			translateFadeIn.start();
		}
	}
	
	/*
	 * 向上移动并缩小的动画
	 */
	public void playArrowMoveUpAnimator() {
		// Cancelling the loop also nulls its sets, so the loop started after the lift is rebuilt
		// around the raised base.
		cancelArrowTranslateAnimator();
		// Unlike the loop sets, this set is kept across calls and is dropped only by
		// cancelAllAnimator; it always runs from 0 to -195 and from scale 1 to 0.77.
		if (moveUpAnim == null) {
			moveUpAnim = new AnimatorSet();
			
			ObjectAnimator translateAnim = ObjectAnimator.ofFloat(this, TRANSLATION_Y, 0f,-TRANSLATE_MOVE_UP_DISTANCE);
			ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, SCALE_X, 1f,0.77f);
			ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, SCALE_Y, 1f,0.77f);
			moveUpAnim.setInterpolator(new CubicEaseInOutInterpolator());
			moveUpAnim.setDuration(TRANSLATE_MOVE_UP_DURATION);
			moveUpAnim.playTogether(translateAnim,scaleXAnim,scaleYAnim);
			
			moveUpAnim.addListener(new AnimatorListenerAdapter() {
				boolean isAnimationCancel = false;
				@Override
				public void onAnimationStart(Animator animation) {
					setVisibility(View.VISIBLE);
					isAnimationCancel = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimationCancel = true;
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// A natural finish hands over to the loop, which sets the raised pose at once;
					// the loop's first set makes the view visible again when it starts.
					setVisibility(View.GONE);
					if (!isAnimationCancel) {
						playArrowRepeatTranslateAnimator(false);
					}
				}
			});
		}
		if(!moveUpAnim.isStarted()) {
			moveUpAnim.start();
		}
	}
	
	/*
	 * 取消该类所有动画
	 */
	public void cancelAllAnimator() {
		// The cancels run the listeners with their flags set, so no phase chains onward; the pose
		// then returns to rest and all three sets are dropped.
		setVisibility(View.GONE);
		if (moveUpAnim != null) {
			moveUpAnim.cancel();
		}
		if (translateFadeIn != null) {
			translateFadeIn.cancel();
		}
		if (translateFadeOut != null) {
			translateFadeOut.cancel();
		}
		setTranslationY(0);
		setScaleX(1f);
		setScaleY(1f);
		translateFadeIn = null;
		translateFadeOut = null;
		moveUpAnim = null;
	}
	
	/*
	 * 仅取消循环的上下移动的动画
	 */
	public void cancelArrowTranslateAnimator() {
		// Leaves moveUpAnim untouched, so playArrowMoveUpAnimator can stop the loop without
		// aborting its own lift.
		setVisibility(View.GONE);
		if (translateFadeIn != null) {
			translateFadeIn.cancel();
		}
		if (translateFadeOut != null) {
			translateFadeOut.cancel();
		}
		setTranslationY(0);
		setScaleX(1f);
		setScaleY(1f);
		translateFadeIn = null;
		translateFadeOut = null;
	}

}
