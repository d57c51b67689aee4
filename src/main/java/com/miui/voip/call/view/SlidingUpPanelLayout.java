/*
 * Lays out a content child under a sliding panel and moves that panel by touch. onMeasure and
 * onLayout place the panel from the shared fraction mSlideOffset. dispatchTouchEvent turns finger
 * movement into new fractions through movePanel, and on release onRelease animates the fraction to
 * 0 or 1 with a ValueAnimator. A down event, a manual collapse or a manual expand cancels any
 * running settle first, so the animator and the finger never write the fraction together. A drag
 * starts only on a down event that arrives while a drag view is set and sliding is enabled.
 */
package com.miui.voip.call.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.miui.voip.R;

/**
 * A layout whose last child is a panel that slides up over the first child. Collapsed, the top
 * panelHeight pixels of the panel show at the bottom; expanded, the panel reaches the top padding.
 * The panel moves only while a drag view is set (setTouchDragView) or sliding is enabled: the
 * finger drags it, and on release it settles open when dragged past half way or flung up,
 * else closed. The listener hears each step with the view that was dragged.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Height in dp of the panel strip left showing when collapsed. The constructor turns it into
     * pixels, e.g. 204 px at density 3, unless the panelHeight attribute gives a size.
     */
    private static final int DEFAULT_PANEL_HEIGHT = 68; // dp
    /**
     * Speed a release must pass to count as a fling, up or down. At density 3 the default is 1200
     * px per second.
     */
    private static final int DEFAULT_MIN_FLING_VELOCITY = 400; // dp per second
    /**
     * Length in milliseconds of the animation that carries the panel fully open or closed after a
     * release.
     */
    private static final int SETTLE_DURATION = 250;

    /**
     * Listener of the panel's slides; each callback names the view that was dragged.
     */
    public interface PanelSlideListener {
        public void onPanelSlide(View panel, float slideOffset, View currentDragView);

        /**
         * Called when a settle toward 0 ends without being cancelled. onPanelExpanded is the same
         * for a settle toward 1.
         */
        public void onPanelCollapsed(View releaseView);

        public void onPanelExpanded(View releaseView);

        /**
         * Called at the release itself, before the settle animation starts.
         * onPanelViewCollapsedReleased is its counterpart for a release that settles closed.
         */
        public void onPanelViewExpandReleased(View releaseView);

        public void onPanelViewCollapsedReleased(View releaseView);
    }

    private int mPanelHeight;
    private int mMinFlingVelocity;
    private boolean mOverlayed = false;
    private boolean mSlidingEnabled = true;
    private PanelSlideListener mPanelSlideListener;

    /**
     * 0 collapsed, 1 expanded.
     */
    private float mSlideOffset = 0f;
    /**
     * Set only through setTouchDragView, and passed to the callbacks as the view being dragged or
     * released.
     */
    private View mDragView;
    /**
     * True from a down event that starts a drag until the matching up or cancel. While true, every
     * event feeds the velocity tracker.
     */
    private boolean mDragging = false;
    /**
     * Finger y and panel fraction at the down event. Moves are measured from here, so the panel
     * follows the finger from wherever it was when touched.
     */
    private float mDownY;
    private float mDownOffset;
    /**
     * Obtained at the down that starts a drag and recycled at its release.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Non-null while a settle animation runs. cancelSettle stops it before anything else moves the
     * panel.
     */
    private ValueAnimator mSettleAnimator;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, while the fling speed below is truncated.
        mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT * density + 0.5f);
        mMinFlingVelocity = (int) (DEFAULT_MIN_FLING_VELOCITY * density);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
            mPanelHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight, mPanelHeight);
            // An attribute value here is read as a plain integer and used as pixels per second
            // without density scaling.
            mMinFlingVelocity = ta.getInt(R.styleable.SlidingUpPanelLayout_flingVelocity, mMinFlingVelocity);
            mOverlayed = ta.getBoolean(R.styleable.SlidingUpPanelLayout_overlay, mOverlayed);
            ta.recycle();
        }
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setOverlayed(boolean overlayed) {
        mOverlayed = overlayed;
        // onMeasure shortens non-panel children by the panel height only when not overlayed, so
        // this needs a new measure.
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setSlidingUpLayoutPaddingTop(int top) {
        // The top padding is where the panel's top stops when fully open, so changing it changes
        // the slide range.
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    /**
     * The view whose drag moves the panel (null for none), and whether sliding is on meanwhile.
     */
    public void setTouchDragView(View dragView, boolean slidingEnabled) {
        mDragView = dragView;
        // Writes the same flag as setSlidingEnabled. The new drag view only takes effect at the
        // next down event, not in a gesture already under way.
        mSlidingEnabled = slidingEnabled;
    }

    /**
     * Collapses the panel at once, telling no listener.
     */
    public void collapsePanelManual() {
        setSlideOffsetManual(0f);
    }

    /**
     * Expands the panel at once, telling no listener.
     */
    public void expandPanelManual() {
        setSlideOffsetManual(1f);
    }

    private void setSlideOffsetManual(float offset) {
        // Without cancelling, a running settle would write its own fraction over this one on its
        // next frame. The panel reaches its new place in the following layout pass.
        cancelSettle();
        mDragging = false;
        mSlideOffset = offset;
        requestLayout();
    }

    private View getSlideableView() {
        // The panel is the last child; null when the layout has no children.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getCollapsedTop() {
        // Top of the panel when collapsed, panelHeight above the bottom padding. E.g. height 1000,
        // bottom padding 0 and panel height 204 give 796.
        return getMeasuredHeight() - getPaddingBottom() - mPanelHeight;
    }

    private int getSlideRange() {
        // Distance the panel's top travels from collapsed to expanded; with top padding 100 that
        // is 796 - 100 = 696. It is clamped to 0 when the strip fills the space, and
        // dispatchTouchEvent skips moving then.
        return Math.max(0, getCollapsedTop() - getPaddingTop());
    }

    private int computePanelTop(float offset) {
        // Maps a fraction to a top edge, truncating the pixel shift. Offset 0.5 with range 696
        // gives 796 - 348 = 448.
        return getCollapsedTop() - (int) (offset * getSlideRange());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int innerWidth = width - getPaddingLeft() - getPaddingRight();
        final int innerHeight = height - getPaddingTop() - getPaddingBottom();
        final View panel = getSlideableView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childHeight = innerHeight;
            // The panel gets the full inner height so it reaches the bottom padding when open.
            // Other children lose the collapsed strip so it doesn't cover them, unless overlayed.
            // E.g. height 1000 with top padding 100 gives a panel of 900 px and content of 696 px.
            if (child != panel && !mOverlayed) {
                childHeight -= mPanelHeight;
            }
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View panel = getSlideableView();
        final int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Only the panel depends on mSlideOffset; every other child sits at the top padding.
            int top = child == panel ? computePanelTop(mSlideOffset) : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Events go to the children as usual; meanwhile a set drag view drags the panel. The release
     * is handled before the children see the up event, which clears the drag view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Stops a running settle so the finger takes the panel from where it is now.
            cancelSettle();
            mDragging = false;
            // Children see the down first, so taps on them still work while the drag is tracked
            // alongside.
            boolean handled = super.dispatchTouchEvent(ev);
            if (mDragView != null && mSlidingEnabled) {
                mDragging = true;
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                // Returning true keeps the rest of the gesture coming to this layout even when no
                // child took the down.
                return true;
            }
            return handled;
        }
        if (mDragging) {
            mVelocityTracker.addMovement(ev);
            if (action == MotionEvent.ACTION_MOVE) {
                int range = getSlideRange();
                // A zero range would divide by zero and leaves nowhere to move. E.g. with range
                // 696 and fraction 0 at the down, a finger 348 px higher gives 0.5; the result is
                // clamped to 0..1.
                if (range > 0) {
                    float offset = mDownOffset + (mDownY - ev.getY()) / range;
                    movePanel(Math.max(0f, Math.min(1f, offset)));
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Pixels per second; a negative y speed means the finger moved up.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityY = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                // A cancel always settles closed. Otherwise the panel opens on an upward fling
                // faster than the minimum, or when it is not flung down fast and is at least half
                // open. With a minimum of 1200, speed -1500 opens, +1500 closes even at 0.9, and 0
                // at 0.6 opens.
                boolean expand = action == MotionEvent.ACTION_UP
                        && (-velocityY > mMinFlingVelocity || (velocityY < mMinFlingVelocity && mSlideOffset >= 0.5f));
                onRelease(mDragView, expand);
            }
            // Children still get the move, up or cancel, but the layout reports the event as
            // handled either way.
            super.dispatchTouchEvent(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void movePanel(float offset) {
        View panel = getSlideableView();
        mSlideOffset = offset;
        if (panel != null) {
            // Shifts the panel by the difference instead of requesting layout. A later layout puts
            // it at the same spot from mSlideOffset.
            panel.offsetTopAndBottom(computePanelTop(offset) - panel.getTop());
            invalidate();
            if (mPanelSlideListener != null) {
                mPanelSlideListener.onPanelSlide(panel, offset, mDragView);
            }
        }
    }

    private void onRelease(final View releaseView, final boolean expand) {
        // The released callbacks come before the animation, with the target already chosen.
        if (mPanelSlideListener != null) {
            if (expand) {
                mPanelSlideListener.onPanelViewExpandReleased(releaseView);
            } else {
                mPanelSlideListener.onPanelViewCollapsedReleased(releaseView);
            }
        }
        // Animates from the current fraction, so a release near the end takes the same time as one
        // far away.
        mSettleAnimator = ValueAnimator.ofFloat(mSlideOffset, expand ? 1f : 0f);
        mSettleAnimator.setDuration(SETTLE_DURATION);
        mSettleAnimator.setInterpolator(new DecelerateInterpolator());
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Settle frames move the panel as movePanel does but make no onPanelSlide call.
                mSlideOffset = (Float) animation.getAnimatedValue();
                View panel = getSlideableView();
                if (panel != null) {
                    panel.offsetTopAndBottom(computePanelTop(mSlideOffset) - panel.getTop());
                    invalidate();
                }
            }
        });
        mSettleAnimator.addListener(new AnimatorListenerAdapter() {
            // Animator.cancel calls onAnimationCancel before onAnimationEnd. This flag keeps a
            // cancelled settle from reporting the panel as opened or closed.
            private boolean mCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSettleAnimator = null;
                if (mCanceled || mPanelSlideListener == null) {
                    return;
                }
                if (expand) {
                    mPanelSlideListener.onPanelExpanded(releaseView);
                } else {
                    mPanelSlideListener.onPanelCollapsed(releaseView);
                }
            }
        });
        mSettleAnimator.start();
    }

    private void cancelSettle() {
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
            mSettleAnimator = null;
        }
    }
}
