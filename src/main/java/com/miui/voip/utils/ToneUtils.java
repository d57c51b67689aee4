/*
 * Unpacks call tone sounds from the tone.zip asset into a private app directory and keeps the
 * unzip state in PreferenceUtils. initFiles must run first: it sets the directory path that
 * ToneType.getToneFile uses, clears the directory and the unzip flag when the stored version is
 * below TONE_VERSION, and then unzips on a worker thread. The unzip flag lets later calls skip the
 * work, and checkUnzipSucess retries on demand. ToneType maps each tone to its file name and a
 * fixed length in milliseconds.
 */
package com.miui.voip.utils;

import android.content.Context;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.utils.ZipUtils;

import java.io.File;

public class ToneUtils {
    private final static String TAG = LogUtils.getCallTag(ToneUtils.class);
    /**
     * modified this value whenever tone.zip changed, in order to update
     */
    private static final int TONE_VERSION = 7;

    /**
     * Maximum unzip attempts for each call of unzipToneFiles.
     */
    private static final int RETRY_TIMES=2;
    private static final String EXTERNAL_TONE_DIR_NAME = "tone";
    private static final String TONE_FILENAME = "tone.zip";

    /**
     * Null until initFiles runs; before then getToneFile builds a path that begins with "null".
     */
    private static String sExternalTonePath = null;

    public enum ToneType {
        WAITING_TONE("waiting_tone.mp3"),
        RING_TONE("ring_tone.mp3"),
        ENDCALL_TONE("endcall_tone.mp3"),
        NOANSWER_TONE("timeout_tone.mp3"),
        BUSY_TONE("busy_tone.mp3"),
        OFFLINE_TONE("auto_switch_gsm_tone.mp3"),
        OFFLINE_SELECT_SIM_TONE("manual_switch_gsm_tone.mp3");

        ToneType(String file){
            toneFile = file;
        }
        private String toneFile = null;

        public int getToneLengthMillis(){
            switch (this){
                case WAITING_TONE:
                    return 4500;
                case RING_TONE:
                    return 30000;
                case ENDCALL_TONE:
                    return 1000;
                case NOANSWER_TONE:
                    return 4500;
                case BUSY_TONE:
                    return 3500;
                case OFFLINE_TONE:
                    return 8500;
                case OFFLINE_SELECT_SIM_TONE:
                    return 7500;
                default:
                    return 100000; //default max to 100s
            }
        }

        public String getToneFile(){
            // For example, after initFiles RING_TONE resolves to the tone directory's absolute
            // path followed by the separator and ring_tone.mp3.
            return sExternalTonePath + File.separator + toneFile;
        }
    }

    public static void initFiles() {
        Log.i(TAG, "initFiles");
        final Context context = GlobalManager.getAppContext();
        File file = context.getDir(EXTERNAL_TONE_DIR_NAME, Context.MODE_PRIVATE);
        sExternalTonePath = file.getAbsolutePath();

        // On a first run the stored version is 0, and 0 < 7, so the old files are removed, the
        // flag is cleared and 7 is stored, which makes the unzip below run. With 7 already stored,
        // the files and the flag are kept.
        int version = PreferenceUtils.getInt("preference_media_tone_version_code", 0);
        if(version<TONE_VERSION){
            Log.i(TAG, "update tone files");
            //tone files need update, remove all old tone files
            deleteOldToneFiles(context);
            PreferenceUtils.setBoolean("preference_unzip_tone_file", false);
            PreferenceUtils.setInt("preference_media_tone_version_code", TONE_VERSION);
        }

        // Unzipping happens off the calling thread, so initFiles returns before the tone files may
        // exist.
        ThreadUtils.postOnWorker(new Runnable(){
            @Override
            public void run() {
                unzipToneFiles(context);
            }
        });
    }

    private static void deleteOldToneFiles(Context context){
        File externalFile = context.getDir(EXTERNAL_TONE_DIR_NAME, Context.MODE_PRIVATE);
        File[] childFiles = externalFile.listFiles();
        if(childFiles!=null) {
            for(File file : childFiles) {
                // Deletes only direct children, and the results are ignored; File.delete fails on
                // a directory that is not empty.
                file.delete();
            }
        }
    }

    private static void unzipToneFiles(Context context) {
        Log.i(TAG, "unzipToneFiles");
        boolean success = unzipSuccess();
        int retry = RETRY_TIMES;
        // With the flag false this makes up to two attempts: retry goes 2 to 1 before the first
        // attempt and 1 to 0 before the second, then the 0 > 0 check ends the loop. With the flag
        // true, no attempt is made.
        while(retry-- >0 && !success){
            success = ZipUtils.unzipAsset(context, TONE_FILENAME, sExternalTonePath);
        }
        // The outcome is stored even on failure, so a later checkUnzipSucess sees false and tries
        // again.
        PreferenceUtils.setBoolean("preference_unzip_tone_file", success);
        Log.i(TAG, "unzip tone files success? " + success);
    }

    private static boolean unzipSuccess(){
        return PreferenceUtils.getBoolean("preference_unzip_tone_file", false);
    }

    /**
     * Returns the state from before any retry. When the flag is false, it unzips synchronously on
     * the caller's thread but still returns false, and logs the error whatever the retry's
     * outcome; a later call will see the new flag.
     */
    public static boolean checkUnzipSucess(Context context){
        boolean success = unzipSuccess();
        if(!success){
            unzipToneFiles(context);
            Log.e(TAG, "unzip media data failed");
        }
        return success;
    }

}
