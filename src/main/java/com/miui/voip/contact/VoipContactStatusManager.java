package com.miui.voip.contact;

import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.ImageView;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.manager.AccountStatus;
import com.miui.voip.utils.IOUtils;
import com.miui.voip.utils.VoipContract;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class VoipContactStatusManager {
    static final String TAG = VoipContactStatusManager.class.getSimpleName();

    /**
     * Bounds concurrent status queries to four, however many rows bind at once.
     */
    static final Executor FOUR_THREAD_EXECUTOR = Executors.newFixedThreadPool(4);

    /**
     * Placeholder for the AsyncDrawable; init() must run before loadStatus for it to be non-null.
     */
    Bitmap mLoadingBitmap;

    // the caller need set the value for resume the none pause threads.
    boolean mPauseWork = false;
    final Object mPauseWorkLock = new Object();

    /**
     * Guarded by its own monitor because worker threads write and the UI thread reads.
     */
    LongSparseArray<AccountStatus> mCachedStatus = new LongSparseArray<>();

    public void init() {
        mLoadingBitmap = BitmapFactory.decodeResource(GlobalManager.getResources(), R.drawable.voip_audio_offline_n);
    }

    public void loadStatus(long contactId, StatusViewHolder viewHolder) {
        if (contactId < 0 || viewHolder == null) {
            return;
        }
        AccountStatus status = getStatusCache(contactId);
        // getStatusCache returns null for an uncached id, so the null check also covers the first
        // load.
        if (status != null && status.isValid()) {
            Log.i(TAG, "set online status form cache: " + contactId);
            setViewHolder(viewHolder, status, contactId);
        } else {
            boolean cancelPotentialWork = cancelPotentialWork(contactId, viewHolder.mAudioView);
            if (cancelPotentialWork) {
                Log.i(TAG, "load online status form server: " + contactId);
                StatusWorkTask task = new StatusWorkTask(contactId, viewHolder);
                AsyncDrawable asyncDrawable = new AsyncDrawable(GlobalManager.getResources(), mLoadingBitmap, task);
                viewHolder.mAudioView.setImageDrawable(asyncDrawable);
                // The video icon stays hidden until the result says whether video is supported.
                viewHolder.mVideoView.setVisibility(View.GONE);
                task.executeOnExecutor(FOUR_THREAD_EXECUTOR);
            }
        }
    }

    public boolean addStatusCache(long contactId, AccountStatus status) {
        if (contactId < 0) {
            return false;
        }
        synchronized (mCachedStatus) {
            mCachedStatus.put(contactId, status);
            return true;
        }
    }

    /**
     * A negative id returns a fresh default status instead of null, so callers get a non-null
     * value in that case.
     */
    public AccountStatus getStatusCache(long contactId) {
        if (contactId >= 0) {
            synchronized (mCachedStatus) {
                return mCachedStatus.get(contactId);
            }
        }
        return new AccountStatus();
    }

    public AccountStatus getStatusFromServer(long contactId) {
        // If the provider returns no row, the default status is returned and still cached, so the
        // next bind uses it while it stays valid.
        AccountStatus status = new AccountStatus();
        Uri uri = ContentUris.withAppendedId(VoipContract.CONTACT_STATUS_URI, contactId);
        Cursor cursor = GlobalManager.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            status = AccountStatus.fromCursor(cursor);
        }
        IOUtils.closeQuietley(cursor);
        addStatusCache(contactId, status);
        return status;
    }

    public void clearStatusCache() {
        synchronized (mCachedStatus) {
            mCachedStatus.clear();
        }
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Only resuming needs a wake-up; pausing takes effect at each worker's next check
                // of the loop condition.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    void setViewHolder(StatusViewHolder viewHolder, AccountStatus status, long contactId) {
        if (viewHolder == null || status == null) {
            return;
        }
        // Three independent updates: audio icon, video visibility based on support, and video icon
        // based on whether video is online.
        viewHolder.mAudioView.setImageResource(status.isAudioOnline() ? R.drawable.voip_audio_online : R.drawable.voip_audio_offline);
        viewHolder.mVideoView.setVisibility(status.isSupportVideo() ? View.VISIBLE : View.GONE);
        viewHolder.mVideoView.setImageResource(status.isVideoOnline() ? R.drawable.voip_video_online : R.drawable.voip_video_offline);
    }

    StatusWorkTask getStatusWorkTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getStatusWorkTask();
            }
        }
        return null;
    }

    void cancelWork(ImageView imageView) {
        StatusWorkTask statusWorkTask = getStatusWorkTask(imageView);
        if (statusWorkTask != null) {
            statusWorkTask.cancel(true);
        }
    }

    /**
     * Returns true when a new task should start: no task is bound, or the bound task belongs to
     * another contact (that task is then cancelled). Returns false when the same contact is
     * already loading.
     */
    boolean cancelPotentialWork(long contactId, ImageView imageView) {
        final StatusWorkTask statusWorkTask = getStatusWorkTask(imageView);
        if (statusWorkTask != null) {
            long id = statusWorkTask.mContactId;
            if (id != contactId) {
                statusWorkTask.cancel(true);
                return true;
            } else { // same work is already in progress
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the backing bitmap for a BitmapDrawable; any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        final Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static VoipContactStatusManager getInstance() {
        // The holder class is loaded on first call, which creates the singleton lazily and under
        // the JVM's thread-safe class initialization.
        return Holder.INSTANCE;
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so a row's drawable does not keep a finished or cancelled task alive.
         */
        private final WeakReference<StatusWorkTask> mStatusWorkTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             StatusWorkTask statusWorkTask) {
            super(res, bitmap);
            mStatusWorkTaskReference = new WeakReference<StatusWorkTask>(statusWorkTask);
        }

        public StatusWorkTask getStatusWorkTask() {
            return mStatusWorkTaskReference.get();
        }
    }

    class StatusWorkTask extends AsyncTask<Void, Void, AccountStatus> {
        long mContactId;
        // Held strongly: the adapter makes a new holder for each bind and keeps none, so a weak
        // link would let a garbage collection drop it before the status arrives.
        final StatusViewHolder mViewHolder;

        public StatusWorkTask(long contactId, StatusViewHolder viewHolder) {
            mContactId = contactId;
            mViewHolder = viewHolder;
        }

        @Override
        protected AccountStatus doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // cancel(true) interrupts the wait; the exception is swallowed and the loop
                // re-checks isCancelled, so a cancelled task leaves without waiting for resume.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            return getStatusFromServer(mContactId);
        }

        @Override
        protected void onPostExecute(AccountStatus result) {
            super.onPostExecute(result);
            // Cached even when cancelled, so a later bind of the same contact skips the query.
            addStatusCache(mContactId, result);
            if (!isCancelled()) {
                setViewHolder(getAttachedViewHolder(), result, mContactId);
            }
        }

        @Override
        protected void onCancelled() {
            synchronized (mPauseWorkLock) {
                // Wakes any paused workers so each one re-checks its own cancelled state.
                mPauseWorkLock.notifyAll();
            }
        }

        StatusViewHolder getAttachedViewHolder() {
            StatusWorkTask statusWorkTask = getStatusWorkTask(mViewHolder.mAudioView);
            // Identity test: if the row was rebound to another contact, its drawable holds another
            // task and null is returned, so setViewHolder does nothing.
            if (this == statusWorkTask) {
                return mViewHolder;
            }
            return null;
        }
    }

    public static class StatusViewHolder {
        ImageView mAudioView;
        ImageView mVideoView;

        public StatusViewHolder(ImageView audioView, ImageView videoView) {
            mAudioView = audioView;
            mVideoView = videoView;
        }
    }

    static class Holder {
        private static VoipContactStatusManager INSTANCE = new VoipContactStatusManager();
    }
}
