/*
 * Adds a pull-down header to a list and drives a four-state machine from touch. onTouchEvent grows
 * the header while canPull holds, setState updates the hint and progress bar for each new state,
 * and setHeaderHeight resizes the header. A release past mRefreshHeight holds the header open in
 * the refreshing state and calls the listener. The caller ends that state with onRefreshComplete,
 * and no pull starts until then.
 */
package com.miui.voip.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.voip.R;

/**
 * A ListView with pull to refresh: pulling down at the top of the list opens a header; let go
 * past the header's height, it stays open and the listener refreshes until onRefreshComplete.
 * Pulling is off until setPullRefreshEnable(true).
 */
public class VOIPRefreshListView extends ListView {

    /**
     * The header opens by a third of the finger's way.
     */
    private static final int PULL_RATIO = 3;

    /**
     * DONE: header closed. PULL_TO_REFRESH: pulled less than mRefreshHeight. RELEASE_TO_REFRESH:
     * pulled at least that far. REFRESHING: held open until onRefreshComplete.
     */
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    public interface OnRefreshListener {
        public void onRefresh();
    }

    private View mHeaderView;
    private View mHeaderContent;
    private View mProgressBar;
    private TextView mHintTextView;
    /**
     * Pixel height used both as the threshold that arms a refresh and as the height held while
     * refreshing.
     */
    private int mRefreshHeight;

    private int mState = STATE_DONE;
    private boolean mPullRefreshEnable = false;
    /**
     * True while the current gesture is growing the header from mStartY.
     */
    private boolean mTracking = false;
    private float mStartY;
    private OnRefreshListener mOnRefreshListener;

    public VOIPRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public VOIPRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VOIPRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with the list as parent, but not attached, gives the header layout params that
        // setHeaderHeight can change.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.voip_pull_to_refresh_header, this, false);
        mHeaderContent = mHeaderView.findViewById(R.id.rlv_header_content);
        mProgressBar = mHeaderView.findViewById(R.id.rlv_header_progressbar);
        mHintTextView = (TextView) mHeaderView.findViewById(R.id.rlv_header_hint_textview);
        mRefreshHeight = context.getResources().getDimensionPixelSize(R.dimen.voip_pull_to_refresh_header_height);
        // Added as a non-selectable header with no data, then closed by sizing its content to 0.
        addHeaderView(mHeaderView, null, false);
        setHeaderHeight(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    public void onRefreshComplete() {
        // The hint text is left as it was, since setState's default branch only hides the progress
        // bar.
        setState(STATE_DONE);
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = canPull();
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that began mid-list starts pulling once the list scrolls back to the
                // top. mStartY is reset there so the header grows from 0 instead of jumping.
                if (!mTracking && canPull()) {
                    mTracking = true;
                    mStartY = ev.getY();
                }
                if (mTracking) {
                    // E.g. with mRefreshHeight 150, a finger 300 px below mStartY gives height 100
                    // and PULL_TO_REFRESH, while 450 px gives 150 and RELEASE_TO_REFRESH.
                    int height = (int) ((ev.getY() - mStartY) / PULL_RATIO);
                    if (height > 0) {
                        setHeaderHeight(height);
                        setState(height >= mRefreshHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
                        setSelection(0);
                        // The move is consumed here, so the list doesn't also scroll while the
                        // header grows. setSelection(0) keeps the first row pinned below it.
                        return true;
                    }
                    // With the finger back at or above the start, the header closes and the list
                    // scrolls as usual, with tracking still on.
                    setHeaderHeight(0);
                    setState(STATE_DONE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    mTracking = false;
                    // Only an armed pull starts a refresh, and a release from DONE changes
                    // nothing. The listener is called after the header is already held open.
                    if (mState == STATE_RELEASE_TO_REFRESH) {
                        setHeaderHeight(mRefreshHeight);
                        setState(STATE_REFRESHING);
                        if (mOnRefreshListener != null) {
                            mOnRefreshListener.onRefresh();
                        }
                    } else if (mState == STATE_PULL_TO_REFRESH) {
                        setHeaderHeight(0);
                        setState(STATE_DONE);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean canPull() {
        // Pulling that is switched off, or a refresh under way, blocks a new pull.
        if (!mPullRefreshEnable || mState == STATE_REFRESHING) {
            return false;
        }
        // At the top means the first row is position 0 and its top is not above the list padding.
        // An empty list also counts.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void setState(int state) {
        // Skips repeats so the hint text is not set again on every move.
        if (mState == state) {
            return;
        }
        mState = state;
        switch (state) {
            case STATE_PULL_TO_REFRESH:
                mProgressBar.setVisibility(View.GONE);
                mHintTextView.setText(R.string.pull_to_refresh_pull_label);
                break;
            case STATE_RELEASE_TO_REFRESH:
                mProgressBar.setVisibility(View.GONE);
                mHintTextView.setText(R.string.pull_to_refresh_release_label);
                break;
            case STATE_REFRESHING:
                mProgressBar.setVisibility(View.VISIBLE);
                mHintTextView.setText(R.string.pull_to_refresh_refreshing_label);
                break;
            // DONE only hides the progress bar and keeps the last hint.
            default:
                mProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sizes the header's inner content: ListView would measure a header row of height 0 at its
     * full height.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        lp.height = height;
        mHeaderContent.setLayoutParams(lp);
    }
}
