/*
 * Round button that draws a circle behind its image, grows that circle by a ring width while
 * touched, and can supply a looping vertical bounce. Touches take two paths. dispatchTouchEvent
 * animates the ring and tells the shared AnimatorObservable to pause or resume. onTouchEvent
 * tracks the pressed state and reports down, move and up, including whether the button was near
 * its rest offset. onDraw derives the circle radius from the size recorded in onSizeChanged, a
 * dimension resource, and animationProgress, which mCircleAnimator moves between 0 and that
 * dimension.
 */
package com.miui.voip.call.view;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;

/**
 * 圆形按钮
 */
@SuppressLint("NewApi")
public class CircleImageView extends ImageView {
    /**
     * ObjectAnimator finds getAnimationProgress and setAnimationProgress through this name, so the
     * name and those methods must stay in step.
     */
    private final static String ANIMATOR_PROGRESS = "animationProgress";
    
    /** 接听，拒绝，短信按钮跳动动画的时长 */
    private static final int BOUNCE_ANI_TIME = 1500;
    
    /** 按钮出现的圆圈动画的时长 */
    private static final int CIRCLE_ANI_TIME = 300;

    private static final int PAINT_WIDTH = 3;
    private int centerX;
    private int centerY;
    private int outerRadius;
    /**
     * Extra radius in pixels: 0 at rest, up to getWaveRingRadius when fully shown. Any nonzero
     * value also selects the press paint.
     */
    private float animationProgress;
    private boolean mIsPressed = false;
    private Paint mNormalPaint;
    private Paint mPressPaint;
    private ObjectAnimator mCircleAnimator;

    /**
     * Lift heights in pixels for the bounce; getBounceAnimatorSet picks one by position.
     */
    private int mCircleImageAnswerHeight;
    private int mCircleImageMessageHeight;
    private int mCircleImageRejectHeight;
    
    private AnimatorSet mBounceAniSet;
    
    /**
     * True only from a touch-down that began within 60px of the rest offset until the following up
     * or cancel.
     */
    private boolean mIsPlayArrow = false;

    public CircleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        
        mCircleImageAnswerHeight = GlobalManager.getResources().getDimensionPixelOffset(R.dimen.incoming_circle_answer_height);
        mCircleImageMessageHeight = GlobalManager.getResources().getDimensionPixelOffset(R.dimen.incoming_circle_message_height);
        mCircleImageRejectHeight = GlobalManager.getResources().getDimensionPixelOffset(R.dimen.incoming_circle_reject_height);
        
        mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNormalPaint.setStrokeWidth(PAINT_WIDTH);
        mPressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPressPaint.setStrokeWidth(PAINT_WIDTH);
        int normalColor = Color.BLACK;
        int pressColor = Color.BLACK;
        if (attrs != null) {
            // Indices 0, 1 and 2 are positions within the CircleImageView styleable. The press
            // color falls back to the resolved normal color, not to black.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            normalColor = a.getColor(0, normalColor);
            pressColor = a.getColor(1, normalColor);

            Paint.Style style = Paint.Style.STROKE;
            // The default of 1 and any value other than 0 give a stroked outline; 0 fills the
            // circle. Without attrs the paints keep Paint's default FILL style.
            int styleValue = a.getInt(2, 1);
            if (styleValue == 0) {
                style = Paint.Style.FILL;
            }
            mNormalPaint.setStyle(style);
            mPressPaint.setStyle(style);
            a.recycle();
        }
        setColor(normalColor, pressColor);

        /** 圆圈动画设置  */
        mCircleAnimator = ObjectAnimator.ofFloat(this, ANIMATOR_PROGRESS, 0, 0);
        mCircleAnimator.setDuration(CIRCLE_ANI_TIME);
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }

        });
    }

    private float getWaveRingRadius() {
        Resources res = getResources();
        /** 弹出圆环大小，像素值  */
        int circleRadius = res.getDimensionPixelOffset(R.dimen.incoming_extend_radius);
        return circleRadius;
    }
    
    /** 
     * 按钮上下跳动的动画，position：0 短信，1 接听，其他 拒绝
     */
    public AnimatorSet getBounceAnimatorSet(int position) {
        
        // The set is cached, so position matters only on the first call. Later calls return the
        // same set whatever position they pass, until releaseBounceAnimatorSet drops it.
        if(mBounceAniSet == null) {
            mBounceAniSet = new AnimatorSet();
            
            Keyframe kf0 = Keyframe.ofFloat(0, 0f);
            int height = 0;
            if (position == 0) {
                height = mCircleImageMessageHeight;
            } else if (position == 1) {
                height = mCircleImageAnswerHeight;
            } else {
                height = mCircleImageRejectHeight;
            }
            // At 15% of 1500ms, that is 225ms, the view reaches -height, then swings back and
            // settles at 0 by 80%. Position 1 swings 6, -4, 4, -3, 1; positions 0 and 2 swing 2,
            // -2, 1, -1, 0.
            Keyframe kf1 = Keyframe.ofFloat(0.15f, -height);
            Keyframe kf2 = Keyframe.ofFloat(0.4f, position % 2 != 0 ? 6f : 2f);
            Keyframe kf3 = Keyframe.ofFloat(0.5f, position % 2 != 0 ? -4f : -2f);
            Keyframe kf4 = Keyframe.ofFloat(0.6f, position % 2 != 0 ? 4f : 1f);
            Keyframe kf5 = Keyframe.ofFloat(0.7f,  position % 2 != 0 ? -3f : -1f);
            Keyframe kf6 = Keyframe.ofFloat(0.75f, position % 2 != 0 ? 1f : 0f);
            Keyframe kf7 = Keyframe.ofFloat(0.8f, position % 2 != 0 ? 0f : 0f);
            Keyframe kf8 = Keyframe.ofFloat(1f, 0f);
            
            PropertyValuesHolder pvhHolder = PropertyValuesHolder.ofKeyframe(ImageView.TRANSLATION_Y,
                    kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7, kf8);
            ObjectAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(this, pvhHolder);
            translateY.setDuration(BOUNCE_ANI_TIME);
            
            translateY.setRepeatCount(ObjectAnimator.INFINITE);
            // Staggers the buttons by 135ms each; for example, position 2 waits 270ms. An
            // animator's start delay applies only before its first iteration, not before each
            // repeat.
            translateY.setStartDelay(position * 135);
            mBounceAniSet.play(translateY);
        } 
        
        return mBounceAniSet;
    }

    /** 
     * 释放动画
     */
    public void releaseBounceAnimatorSet() {
        // Ends and drops the set, so the next getBounceAnimatorSet call builds a new one for its
        // position.
        if(mBounceAniSet != null) {
            mBounceAniSet.end();
        }

        mBounceAniSet = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is drawn before the image so the image sits on top. Example: a 120x100 view
        // gives outerRadius 50; with a 20px ring the radius is 29 at rest and 49 when fully shown.
        canvas.drawCircle(centerX, centerY, outerRadius - getWaveRingRadius() + animationProgress - 1, 
                mIsPressed || animationProgress != 0 ? mPressPaint : mNormalPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setColor(int normalColor, int pressColor) {
        mNormalPaint.setColor(normalColor);
        mPressPaint.setColor(pressColor);
        invalidate();
    }

    

    /**
     * Starts from the current progress, so releasing mid-grow shrinks back from that size.
     */
    public void hideTouchCircle() {
        mCircleAnimator.setFloatValues(animationProgress, 0);
        mCircleAnimator.start();
    }

    public void showTouchCircle() {
        mCircleAnimator.setFloatValues(animationProgress, getWaveRingRadius());
        mCircleAnimator.start();
    }
    
    /**
     * Runs for each event dispatched to this view before onTouchEvent. It animates the ring and
     * pauses or resumes listeners, then hands over to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            showTouchCircle();
            AnimatorObservable.createInstacne().onAnimatorPause();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: 
            hideTouchCircle();
            AnimatorObservable.createInstacne().onAnimatorResume();
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mIsPressed = true;
                
                // Being within 60px of rest counts as in range: a bounce offset of -40 reports
                // true, while -100 near a lift peak reports false.
                if (Math.abs(getTranslationY()) < 60) {
                    mIsPlayArrow = true;
                }
                AnimatorObservable.createInstacne().onViewTouchDown(this, mIsPlayArrow);
                break;
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsPressed = false;
                mIsPlayArrow = false;
                AnimatorObservable.createInstacne().onViewTouchUp(this);
                break;
            
            case MotionEvent.ACTION_MOVE:
                AnimatorObservable.createInstacne().onViewMove(this);
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

}
