/*
 * Binds contact photos to image views with a two-thread pipeline. On the main thread, loadPhoto
 * serves cache hits at once and otherwise records the view's latest key in mPendingRequests.
 * requestLoading snapshots the keys and posts a decode pass to a background HandlerThread. That
 * pass fills the cache or the failed set, then posts deliverPhotos back to the main thread. pause
 * and resume only gate when passes are posted. The cache and failed set are shared by both
 * threads; the pending map is touched only on the main thread.
 */
package com.miui.voip.manager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.utils.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads contact photos into image views off the main thread, by photo id (the thumbnail in the
 * contacts data table) or by photo URI, and keeps the decoded bitmaps in a memory cache. A view
 * shows the default picture until its photo is ready; a view bound again meanwhile gets only the
 * latest photo. While paused (a fling), requests are kept and loaded on resume. All methods run
 * on the main thread.
 */
public class ContactPhotoManager {
    private static final String TAG = ContactPhotoManager.class.getSimpleName();

    /**
     * Budget in bytes, since sizeOf counts each bitmap's byte count. E.g. a 96x96 ARGB_8888 bitmap
     * uses 36864 bytes, so about 28 fit.
     */
    private static final int CACHE_SIZE = 1024 * 1024; // bytes

    private static ContactPhotoManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Handler mLoaderHandler;
    private final LruCache<Object, Bitmap> mBitmapCache = new LruCache<Object, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(Object key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Photos that could not be loaded; their views keep the default picture.
     */
    private final Set<Object> mFailedKeys = Collections.synchronizedSet(new HashSet<Object>());
    /**
     * Each view maps to the last key bound to it, so a recycled view bound again gets only its
     * newest photo.
     */
    private final Map<ImageView, Object> mPendingRequests = new HashMap<ImageView, Object>();
    private boolean mPaused = false;

    private ContactPhotoManager(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread("ContactPhotoLoader");
        thread.start();
        mLoaderHandler = new Handler(thread.getLooper());
    }

    public static synchronized ContactPhotoManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context lets this process-wide instance outlive any activity that
            // asked for it.
            sInstance = new ContactPhotoManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void loadThumbnail(ImageView view, long photoId, boolean darkTheme, String displayName) {
        // A photo id of 0 gets the default picture with no load.
        if (photoId == 0) {
            applyDefaultImage(view, darkTheme);
        } else {
            loadPhoto(view, photoId, darkTheme);
        }
    }

    public void loadDirectoryPhoto(ImageView view, Uri photoUri, boolean darkTheme, String displayName) {
        if (photoUri == null) {
            applyDefaultImage(view, darkTheme);
        } else {
            loadPhoto(view, photoUri, darkTheme);
        }
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        // Requests collected while paused are loaded in one pass.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    private void applyDefaultImage(ImageView view, boolean darkTheme) {
        // Dropping the pending entry keeps a late delivery from replacing the default picture.
        mPendingRequests.remove(view);
        view.setImageResource(darkTheme ? R.drawable.ic_contact_picture_holo_dark
                : R.drawable.ic_contact_picture_holo_light);
    }

    private void loadPhoto(ImageView view, Object key, boolean darkTheme) {
        Bitmap bitmap = mBitmapCache.get(key);
        if (bitmap != null) {
            // A cache hit bypasses the loader and drops any older request for the view.
            mPendingRequests.remove(view);
            view.setImageBitmap(bitmap);
            return;
        }
        // The default shows until the photo arrives. Keys that failed before are not retried.
        applyDefaultImage(view, darkTheme);
        if (mFailedKeys.contains(key)) {
            return;
        }
        mPendingRequests.put(view, key);
        if (!mPaused) {
            requestLoading();
        }
    }

    private void requestLoading() {
        // Snapshot of the distinct keys, taken on the main thread because the pending map is not
        // shared with the loader.
        final List<Object> keys = new ArrayList<Object>(new HashSet<Object>(mPendingRequests.values()));
        mLoaderHandler.post(new Runnable() {
            @Override
            public void run() {
                final Map<Object, Bitmap> decoded = new HashMap<Object, Bitmap>();
                for (Object key : keys) {
                    // The loader thread runs passes one after another, so keys loaded or failed by
                    // an earlier pass are not decoded again.
                    if (mBitmapCache.get(key) != null || mFailedKeys.contains(key)) {
                        continue;
                    }
                    Bitmap bitmap = decode(key);
                    if (bitmap != null) {
                        mBitmapCache.put(key, bitmap);
                        decoded.put(key, bitmap);
                    } else {
                        // A null result marks the key as failed for the life of this instance.
                        mFailedKeys.add(key);
                    }
                }
                // Views are touched only on the main thread, so results go back through the main
                // handler.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverPhotos(decoded);
                    }
                });
            }
        });
    }

    /**
     * decoded holds this pass's bitmaps, which a photo larger than the cache is not kept in.
     */
    private void deliverPhotos(Map<Object, Bitmap> decoded) {
        Iterator<Map.Entry<ImageView, Object>> it = mPendingRequests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ImageView, Object> entry = it.next();
            // Entries whose key is neither loaded nor failed stay pending, e.g. ones added after
            // this pass's snapshot; their own pass serves them.
            Bitmap bitmap = mBitmapCache.get(entry.getValue());
            if (bitmap == null) {
                bitmap = decoded.get(entry.getValue());
            }
            if (bitmap != null) {
                entry.getKey().setImageBitmap(bitmap);
                it.remove();
            } else if (mFailedKeys.contains(entry.getValue())) {
                it.remove();
            }
        }
    }

    private Bitmap decode(Object key) {
        try {
            // Uri keys come from loadDirectoryPhoto and are read as an image stream. Long keys are
            // photo ids from loadThumbnail, read as the photo blob of that data row.
            if (key instanceof Uri) {
                InputStream in = mContext.getContentResolver().openInputStream((Uri) key);
                if (in == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, (Long) key);
            Cursor cursor = mContext.getContentResolver().query(uri,
                    new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    byte[] data = cursor.getBlob(0);
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } finally {
                IOUtils.closeQuietley(cursor);
            }
        } catch (Exception e) {
            // Any exception is logged and ends in null, so the key is marked as failed.
            Log.w(TAG, "load photo failed: " + key, e);
        }
        return null;
    }
}
