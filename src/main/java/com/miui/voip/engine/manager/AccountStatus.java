/*
 * Holds a cached snapshot of an account's VoIP capabilities: activated, audio and video support,
 * and audio and video online. Each snapshot expires five minutes after it is built. It is built
 * from an engine status bitmask or from a cursor row, merged with another snapshot through hit,
 * and exported as a one-row cursor over VoipContract's status projection or as a Bundle. isValid
 * compares the current time with the expiry, and hit uses it to decide whether the other
 * snapshot's online flags count. equals and hashCode look only at the five capability flags.
 */
package com.miui.voip.engine.manager;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.manager.UserManager;
import com.miui.voiptalk.engine.Account;

import java.util.List;

import miui.provider.VoipContract;

public class AccountStatus {
    /**
     * 5 * 60 * 1000 = 300000 ms of validity from construction.
     */
    private static final long STATUS_EXPIRE_DELAY = 5 * 60 * 1000;
    /**
     * Defaults: audio supported is true; every other flag starts false.
     */
    boolean mIsAccountActivated = false;
    boolean mIsSupportAudio = true;
    boolean mIsAudioOnline = false;
    boolean mIsSupportVideo = false;
    boolean mIsVideoOnline = false;
    boolean mIsHit = false;

    /**
     * Set only by the no-argument constructor; the bitmask constructor leaves it null.
     */
    String mTitle;
    String mDesc;
    long mExpiredTime;

    public AccountStatus() {
        mTitle = GlobalManager.getString(R.string.app_name);
        mExpiredTime = System.currentTimeMillis() + STATUS_EXPIRE_DELAY;
    }
    /**
     * Each flag is set only when every bit of its mask is present. Audio support is not in the
     * mask and keeps its default of true.
     */
    public AccountStatus(long status) {
        mExpiredTime = System.currentTimeMillis() + STATUS_EXPIRE_DELAY;
        setAccountActivated((status & Account.ACCOUNT_ACTIVATED) == Account.ACCOUNT_ACTIVATED);
        setAudioOnline((status & Account.VOICE_ONLINE) == Account.VOICE_ONLINE);
        setSupportVideo((status & Account.VIDEO_SUPPORT) == Account.VIDEO_SUPPORT);
        setVideoOnline((status & Account.VIDEO_ONLINE) == Account.VIDEO_ONLINE);
    }

    /**
     * Only ever upgrades activated from false to true; it never clears it.
     */
    public void updateIfNeed(List<String> lastPhoneNumbers){
        if(!mIsAccountActivated && UserManager.getInstance().isActivated(lastPhoneNumbers)){
            mIsAccountActivated=true;
        }
    }

    public void setAccountActivated(boolean isAccountActivated) {
        mIsAccountActivated = isAccountActivated;
    }
    public boolean isAccountActivated() {
        return mIsAccountActivated;
    }

    public void setAudioOnline(boolean isAudioOnline) {
        mIsAudioOnline = isAudioOnline;
    }
    public boolean isAudioOnline() {
        return mIsAudioOnline;
    }

    public void setSupportAudio(boolean isSupportAudio) {
        mIsSupportAudio = isSupportAudio;
    }

    public boolean isSupportAudio() {
        return mIsSupportAudio;
    }

    public void setSupportVideo(boolean isSupportVideo) {
        mIsSupportVideo = isSupportVideo;
    }

    public boolean isSupportVideo() {
        return mIsSupportVideo;
    }

    public void setVideoOnline(boolean isVideoOnline) {
        mIsVideoOnline = isVideoOnline;
    }

    public boolean isVideoOnline() {
        return mIsVideoOnline;
    }

    public void setHit(boolean isHit) {
        mIsHit = isHit;
    }

    public boolean isHit() {
        return mIsHit;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getIntentAction() {
        return "com.miui.voip.action.MAKE_VOIP_CALL";
    }

    /**
     * Merges by OR, so a flag that is true on either side stays true. Online flags and the hit
     * mark come only from an unexpired other. Activated and video support are merged even when
     * other has expired. For example, a false audioOnline becomes true from a valid other, but
     * stays false if that other has expired.
     */
    public void hit(AccountStatus other) {
        if (other != null) {
            if (other.isValid()) {
                setHit(true);
                setAudioOnline(other.isAudioOnline() || isAudioOnline());
                setVideoOnline(other.isVideoOnline() || isVideoOnline());
            }
            setAccountActivated(other.isAccountActivated() || isAccountActivated());
            setSupportVideo(other.isSupportVideo() || isSupportVideo());
        }
    }

    public boolean isValid() {
        return System.currentTimeMillis() < mExpiredTime;
    }

    /**
     * Returns null when the account is not activated, so callers must handle a null cursor.
     */
    public Cursor toCursor() {
        Cursor c = null;
        if (isAccountActivated()) {
            MatrixCursor cursor = new MatrixCursor(VoipContract.VoipStatusColumns.PROJECTION);
            // Positions 0 to 7 are filled by index, so the projection must have at least eight
            // columns in this order. mDesc is never assigned in this class, so column 7 stays null
            // unless set elsewhere.
            Object[] objs = new Object[VoipContract.VoipStatusColumns.PROJECTION.length]; 
            objs[0] = isAccountActivated() ? 1 : 0;
            objs[1] = isSupportAudio() ? 1 : 0;
            objs[2] = isAudioOnline() ? 1 : 0;
            objs[3] = isSupportVideo() ? 1 : 0;
            objs[4] = isVideoOnline() ? 1 : 0;
            objs[5] = getIntentAction();
            objs[6] = getTitle();
            objs[7] = getDesc();
            cursor.addRow(objs);
            c = cursor;
        }

        return c;
    }

    /**
     * Reads columns 0 to 4 at the cursor's current row, so the caller must position the cursor
     * first. A null cursor yields a default snapshot. The result gets the app-name title and a
     * fresh expiry from the no-argument constructor.
     */
    public static AccountStatus fromCursor(Cursor cursor) {
        AccountStatus accountStatus = new AccountStatus();
        if (cursor != null) {
            accountStatus.setAccountActivated(cursor.getInt(0) == 1);
            accountStatus.setSupportAudio(cursor.getInt(1) == 1);
            accountStatus.setAudioOnline(cursor.getInt(2) == 1);
            accountStatus.setSupportVideo(cursor.getInt(3) == 1);
            accountStatus.setVideoOnline(cursor.getInt(4) == 1);
        }
        return accountStatus;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("account_activated", isAccountActivated());
        bundle.putBoolean("audio_support", isSupportAudio());
        bundle.putBoolean("audio_online", isAudioOnline());
        bundle.putBoolean("video_support", isSupportVideo());
        bundle.putBoolean("video_online", isVideoOnline());
        bundle.putString("intent_action", getIntentAction());
        bundle.putString("title", getTitle());
        bundle.putString("description", getDesc());
        return bundle;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\tisHit: " + isHit()).append("\t accountActivated: " + isAccountActivated()).append("\t supportAudio: " + isSupportAudio())
        .append("\t audioOnline: " + isAudioOnline()).append("\t supportVideo: " + isSupportVideo()).append("\t videoOnline: " + isVideoOnline())
        .append("\t intent: " + getIntentAction()).append("\t title: " + getTitle()).append("\t desc: " + getDesc());
        return sb.toString();
    }
    /**
     * Hit state, title, description and expiry are ignored, so two snapshots with different ages
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof AccountStatus)) {
            result = false;
        } else {
            AccountStatus other = (AccountStatus) o;
            if (this.isAccountActivated() != other.isAccountActivated()
                    || this.isSupportAudio() != other.isSupportAudio()
                    || this.isAudioOnline() != other.isAudioOnline()
                    || this.isSupportVideo() != other.isSupportVideo()
                    || this.isVideoOnline() != other.isVideoOnline()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Seed 10086 with multiplier 31 over the same five flags as equals, so equal objects get
        // equal hashes.
        int result = 10086;
        result = 31 * result + (isAccountActivated() ? 1 : 0);
        result = 31 * result + (isSupportAudio() ? 1 : 0);
        result = 31 * result + (isAudioOnline() ? 1 : 0);
        result = 31 * result + (isSupportVideo() ? 1 : 0);
        result = 31 * result + (isVideoOnline() ? 1 : 0);
        return result;
    }
}
