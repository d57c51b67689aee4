/*
 * Runs a capture thread that reads 20 ms chunks of microphone PCM from an AudioRecord and passes
 * each chunk to native code. Before handing a chunk on, it upsamples 8 kHz input natively and
 * keeps only the first channel of stereo input. run may first feed silence while the device
 * manager asks it to wait. It then builds the recorder with newAudioRecorder, starts it, and loops
 * reading until stopRecord clears running. Each pass of the loop rebuilds the recorder if the
 * manager asks for a reset, if the manager's settings differ from the snapshot taken by
 * fileCurrentRecordParams, or if a read error set the reset flag.
 */
package com.lorlator.mobile.audio.cap;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.mictest.MicTestReport;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Start this thread once and end it from another thread with stopRecord. Of this class's members,
 * stopRecord touches only running, interrupt and join; everything else is used only by the capture
 * thread.
 */
public class AudioRecordThread extends Thread {
    /**
     * Source, sample rate, channel config and format of the recorder last created; isParamsChanged
     * compares these with the manager's current values to decide on a rebuild.
     */
    private int filedMicType = 0;
    private int filedMicChannel = 0;
    private int filedMicSampleRate = 0;
    private int filedMicSampleBit = 0;
    private AudioDeviceManager mADM = null;
    /**
     * Volatile so the loops in run and waitOrder see the value cleared by stopRecord on another
     * thread.
     */
    private volatile boolean running = true;
    AudioRecord recorder = null;
    private int bufferLength = 0;
    /**
     * Bytes in 20 ms of microphone input at the manager's rate, channel count and sample size;
     * each read asks for exactly this many.
     */
    private int micBuff20msLength = 0;
    /**
     * One 20 ms chunk of 16 kHz mono 16-bit output: 16000 * 20 * 1 * 2 / 1000 = 640 bytes.
     */
    private int outBuff20msLength = 0;
    /**
     * Counts consecutive reads that returned zero or an unlisted negative code; a successful read
     * resets it.
     */
    private int failReadTimes = 0;
    /**
     * Bytes of unbroken all-zero input seen so far; attemptTimes counts how often the threshold
     * was reached, and detection stops once it reaches two.
     */
    private int allZeroDataLen = 0;
    private int attemptTimes = 0;
    /**
     * Set after an invalid-operation or bad-value read so the next loop pass rebuilds the
     * recorder; mRetryTime is the budget for such retries and is never refilled.
     */
    private boolean mResetRecordFlag = false;
    private int mRetryTime = 10;
    /**
     * Number of successful creations; zero marks the first creation, which gets the startup delay.
     */
    private int mResetTime = 0;

    private static final int outSampleRate = 16000;
    private static final int outChannelCount = 1;
    private static final int outByteCount = 2;
    // consecutive failed reads before giving up
    private static final int READ_FAIL_THRESHOLD = 100;
    // number of 20ms buffers of all-zero data before reacting
    private static final int ALL_ZERO_DATA_LEN_THRESHOLD = 150;

    private static final String TAG = "AudioRecordThread";

    private static final boolean sRecordFromFile = false;
    private static final String sRecordFileName = Environment.getExternalStorageDirectory() + "/audioorg.wav";
    /**
     * Bytes skipped at the start of the replacement file each time it is reopened.
     */
    private static final int sWavHeader = 44;

    public AudioRecordThread() {
        running = true;
    }

    public AudioRecordThread(int micType) {
        running = true;
    }

    /**
     * Chunk length in milliseconds, used in every buffer size calculation.
     */
    private int timeInterval = 20;

    private byte[] buffer;

    /**
     * When non-null, each read on the non-8 kHz path is overwritten with bytes from this file.
     */
    private FileInputStream mRecordFile = null;

    /**
     * Builds a recorder from the manager's current settings and tries the next audio source after
     * each failure. It returns true with recorder initialized and its parameters snapshotted, or
     * false with recorder null. On the first creation it tops the earlier wait up to one second:
     * if waitOrder waited 400 ms, this sleeps 600 ms more.
     */
    private boolean newAudioRecorder() {
        if (mResetTime == 0 && mTotalWaitTimeInMs < 1000) {
            Log.w(TAG, "Delay first AudioRecord creation for " + (1000 - mTotalWaitTimeInMs) + " second.");
            try {
                Thread.sleep(1000 - mTotalWaitTimeInMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int bufferSize;
        mADM = AudioDeviceManager.instance();

        Log.i(TAG, "About to new AudioRecord:" + mADM.getRecordDeviceInformation());

        int minBufferSize = AudioRecord.getMinBufferSize(
                mADM.getRecordSampleRate(),
                mADM.getRecordChannelConfig(),
                mADM.getRecordSampleBitConfig());

        // A negative error code is only logged here; since it is below targetSize, the else branch
        // then picks targetSize.
        if (minBufferSize <= 0) {
            Log.w(TAG, "AudioRecord.getMinBufferSize() failed: bufferSize=" + minBufferSize);
        }

        {
            // For example, 48 kHz stereo 16-bit gives 48000 * 20 * 2 * 2 / 1000 = 3840 bytes. The
            // buffer takes the larger of this and 640, so 8 kHz mono input still gets 640 bytes
            // rather than 320.
            micBuff20msLength = mADM.getRecordSampleRate() * timeInterval * mADM.getRecordChannelCount()
                    * mADM.getRecordSampleByteCount() / 1000;
            outBuff20msLength = outSampleRate * timeInterval * outChannelCount * outByteCount / 1000;
            bufferLength = (micBuff20msLength > outBuff20msLength) ? micBuff20msLength : outBuff20msLength;
            buffer = new byte[bufferLength];
            final AudioParams ap = AudioParams.inst();
            // The requested size is a multiple of the chunk size, with the multiplier taken from
            // AudioParams. A larger platform minimum is instead rounded up to whole 20 ms chunks.
            final int targetSize = bufferLength * ap.getParamsFromIndex(23);
            if (minBufferSize > targetSize) {
                final int alignSize = mADM.getRecordSampleRate() * mADM.getRecordChannelCount() * mADM.getRecordSampleByteCount() * timeInterval / 1000;
                // With minBufferSize 7000 and alignSize 3840, the remainder is 3160, so bufferSize
                // = 7000 + 3840 - 3160 = 7680, exactly two chunks.
                final int reminder = minBufferSize % alignSize;
                if (reminder != 0) {
                    bufferSize = minBufferSize + alignSize - reminder;
                } else {
                    bufferSize = minBufferSize;
                }
            } else {
                bufferSize = targetSize;
            }
        }

        // An uninitialized recorder is released and set to null, so it is retried like one that
        // threw. The loop makes at most audioSourceNumber attempts, pausing 200 ms between them.
        int createRetryTime = 1;
        do {
            try {
                recorder = new AudioRecord(mADM.getRecordSource(), mADM.getRecordSampleRate(),
                        mADM.getRecordChannelConfig(),
                        mADM.getRecordSampleBitConfig(),
                        bufferSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, "new audio record failed due to illegal argument: " + e.getMessage());
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "New AudioRecord catched an unknown exception!");
                recorder = null;
            }
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "audio record init failed using source:" + mADM.getRecordSource() + ", state="
                        + (recorder != null ? recorder.getState() : AudioRecord.STATE_UNINITIALIZED) + ", retrying "
                        + createRetryTime);
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null;
                System.gc();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // nop
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.wtf(TAG, "sleep interrupted by an unknown exception");
                }
                createRetryTime++;
                mADM.switchNextAudioSource(); // 创建AudioRecord失败后会尝试下一个audio源
            }
        } while (recorder == null && createRetryTime <= mADM.audioSourceNumber());

        // In mic-test mode, records the final source, format, buffer size, success flag and
        // attempt count under fixed report keys; key 8 is reset here and set later by the all-zero
        // check.
        if (SdkConfig.instance().isMicTest()) {
            MicTestReport.mMap.put(0, mADM.getRecordSource());
            MicTestReport.mMap.put(1, mADM.getRecordSampleRate());
            MicTestReport.mMap.put(2, mADM.getRecordChannelConfig());
            MicTestReport.mMap.put(3, mADM.getRecordSampleBitConfig());
            MicTestReport.mMap.put(4, bufferSize);
            MicTestReport.mMap.put(5, (recorder == null) ? 0 : 1);
            MicTestReport.mMap.put(7, createRetryTime);
            MicTestReport.mMap.put(8, 0);
        }

        // On success it reports status 919, the same code waitOrder sends, then snapshots the
        // parameters so isParamsChanged starts out false.
        if (recorder == null) {
            return false;
        } else {
            mADM.notifyAudioRecorderStatus(919);
            Log.i(TAG, "AudioRecord created: bufferSize=" + bufferSize + ", minBufferSize=" + minBufferSize);
            Log.v(TAG, "AudioRecord created, " + AudioDeviceManager.audioRecordParameterToString(recorder));
            fileCurrentRecordParams(recorder);
            mResetTime++;
            return true;
        }
    }

    /**
     * Calls stop only on an initialized recorder, since AudioRecord.stop throws
     * IllegalStateException otherwise. It then releases the recorder and sets it to null in either
     * case.
     */
    private void stopAudioRecorder() {
        if (recorder != null) {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    // nop
                } catch (Exception e) {
                    Log.wtf(TAG, "stop recorder encountered an unexpected exception");
                    e.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Set by waitOrder and read by newAudioRecorder to shorten the first-creation delay.
     */
    private int mTotalWaitTimeInMs = 0;

    /**
     * Every 20 ms, sends one silent 640-byte chunk (20 ms at 16 kHz mono 16-bit) to native code
     * and polls the manager, for at most 10000 rounds (about 200 s) or until stopped. The elapsed
     * time is stored only when the manager ends the wait; a timeout or stop leaves the previous
     * value.
     */
    private void waitOrder() {
        mADM.notifyAudioRecorderStatus(919);
        byte[] fakeBuffer = new byte[640];
        Arrays.fill(fakeBuffer, (byte) 0);
        for (int i = 0; i < (10000) && running; ++i) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // nop
            }
            writeNativeData(fakeBuffer, fakeBuffer.length);
            if (!mADM.shouldWaitOrder(1)) {
                Log.d(TAG, "AudioRecord waited " + (i * 20) + "ms to start");
                mTotalWaitTimeInMs = i * 20;
                break;
            }
        }
    }

    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // start an empty wait until we have audio route aware and notify us the
        // device is ready
        mADM = AudioDeviceManager.instance();
        if (mADM.shouldWaitOrder(1)) {
            waitOrder();
            // A stop during the wait ends the thread before any recorder exists.
            if (!running) {
                return;
            }
        }

        if (!newAudioRecorder()) {
            mADM.notifyAudioRecorderStatus(912);
            Log.e(TAG, "audio recorder create fail");
            return;
        }

        try {
            recorder.startRecording();
        } catch (IllegalStateException ex) {
            mADM.notifyAudioRecorderStatus(912);
            Log.e(TAG, "recorder.startRecording(): IllegalStateException: " + ex.getMessage());
            stopAudioRecorder();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "start recording encountered an unexpected exception");
        }
        mADM.setRecorderLooping(true);

        while (running) {
            if (mADM.shouldResetRecorder() || isParamsChanged() || mResetRecordFlag) {
                Log.w(TAG, "recorder restart flag detected, preparing to restart");

                // release old audio record
                stopAudioRecorder();

                // The 100 ms pause is where an interrupt from stopRecord usually lands; the thread
                // exits here if running was cleared.
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!running) {
                        return;
                    }
                }

                // recreate the audio record
                if (!newAudioRecorder()) {
                    mADM.notifyAudioRecorderStatus(912);
                    Log.e(TAG, "audio recorder reset fail");
                    return;
                } else {
                    // Clears both reset requests so the next pass does not rebuild again.
                    // isParamsChanged is already false because newAudioRecorder just took a new
                    // snapshot.
                    mADM.setResetRecorderDone();
                    mResetRecordFlag = false;
                    try {
                        recorder.startRecording();
                    } catch (IllegalStateException ex) {
                        mADM.notifyAudioRecorderStatus(912);
                        Log.e(TAG, "recorder.startRecording() when restarting: IllegalStateException: " + ex.getMessage());
                        stopAudioRecorder();
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.wtf(TAG, "recorder startRecording encountered an unexpected exception!");
                    }
                    clearFarQueue();
                    Log.w(TAG, "recorder restart completed.");
                }
            }

            // Blocks for one chunk; the read time is recorded after every read, whether it
            // succeeded or not.
            int readLength = recorder.read(buffer, 0, micBuff20msLength);
            AudioParams.inst().updateRecorderReadTime(SystemClock.elapsedRealtime());
            if (readLength <= 0) {
                // The thread sleeps one second, then continue leads to a rebuild on the next pass.
                // After ten such retries over the thread's lifetime, it reports 912 and exits.
                if (readLength == AudioRecord.ERROR_INVALID_OPERATION
                        || readLength == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "AudioRecord.ERROR_INVALID_OPERATION, retrying after 1 second");
                    if (mRetryTime > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // nop
                        }
                        mResetRecordFlag = true;
                        mRetryTime -= 1;
                        continue;
                    }
                    mADM.notifyAudioRecorderStatus(912);
                    Log.e(TAG, "audio record read error:" + readLength);
                    mADM.setRecorderLooping(false);
                    stopAudioRecorder();
                    return;
                } else {
                    // Zero and other negative results are counted; 100 in a row report 912 and end
                    // the thread.
                    failReadTimes++;
                    if (failReadTimes >= READ_FAIL_THRESHOLD) {
                        mADM.notifyAudioRecorderStatus(912);
                        Log.e(TAG, "audio record read error, readTimes=" + failReadTimes + ", threshold=" + READ_FAIL_THRESHOLD);
                        mADM.setRecorderLooping(false);
                        stopAudioRecorder();
                        return;
                    }
                }
            } else {
                failReadTimes = 0;
                if (readLength < micBuff20msLength) {
                    Log.i(TAG, "recorder: read " + readLength + " bytes");
                }
                // A chunk counts only if every byte is zero. Reaching the threshold the first time
                // asks the manager to switch mode; the second time reports 914. A later non-zero
                // chunk resets the counters and passes the count to native code. After two hits
                // the check never runs again, because attemptTimes is reset only inside this
                // block.
                if (attemptTimes < 2) {
                    int k = 0;
                    for (; k < readLength; k++) {
                        if (buffer[k] != 0) {
                            break;
                        }
                    }
                    if (k == readLength) {
                        allZeroDataLen += readLength;
                        // The threshold counts bytes, so short reads add proportionally: 150 *
                        // 3840 = 576000 bytes at 48 kHz stereo, about 3 s.
                        if (allZeroDataLen >= (micBuff20msLength * ALL_ZERO_DATA_LEN_THRESHOLD)) {
                            attemptTimes++;
                            if (attemptTimes == 1) {
                                mADM.switchModeOnRecordAllZero();
                            } else {
                                mADM.notifyAudioRecorderStatus(914);
                                updateAudioRecordAllZeroState(attemptTimes);
                                MicTestReport.mMap.put(8, 1);
                            }
                            allZeroDataLen = 0;
                        }
                    } else {
                        if (attemptTimes != 0) {
                            updateAudioRecordAllZeroState(attemptTimes);
                        }
                        attemptTimes = 0;
                        allZeroDataLen = 0;
                    }
                }
                // Keeps the first 16-bit sample of each 4-byte stereo frame and compacts the
                // samples in place. This works because each write position is at or before its
                // read position. For example, 3840 bytes become 1920.
                if (recorder.getChannelCount() == 2) {
                    for (int loop = 0; loop < (readLength / 2 / 2); ++loop) {
                        buffer[loop * 2] = buffer[loop * 2 * 2];
                        buffer[loop * 2 + 1] = buffer[loop * 2 * 2 + 1];
                    }
                    readLength /= 2;
                }

                int writeLength;
                // Only 8 kHz input goes through native upsampling; every other rate is written as
                // read.
                if (recorder.getSampleRate() == 8000) {
                    writeLength = write8Kto16KNativeData(buffer, readLength);
                } else {
                    if (mRecordFile != null) {
                        int r = 0;
                        try {
                            r = mRecordFile.read(buffer, 0, readLength);
                        } catch (IOException e) {
                            // nop
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                        }
                        // A short or failed file read reopens the file past the WAV header so it
                        // loops. The current chunk still goes out with whatever bytes are in the
                        // buffer.
                        if (r != readLength) {
                            try {
                                mRecordFile.close();
                                mRecordFile = null;
                                mRecordFile = new FileInputStream(sRecordFileName);
                                mRecordFile.skip(sWavHeader);
                            } catch (IOException e) {
                                // nop
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                            }
                        }
                    }
                    writeLength = writeNativeData(buffer, readLength);
                }
                // Sums the byte counts returned by native code, for the progress log and the final
                // log.
                totalLength += writeLength;
            }

            // Logs progress once totalLength passes 100000, then again after each further 1000000
            // bytes.
            if (totalLength > bound) {
                Log.v(TAG, "totalLength = " + totalLength);
                bound += 1000000;
            }
        }
        // Reached only when running is cleared; every error path has already returned above.
        mADM.setRecorderLooping(false);
        // release old audio record
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
                // nop
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "stop recorder encountered an unexpected exception!");
            }
            recorder = null;
        }

        Log.i(TAG, "Record ended, totalLength=" + totalLength);
    }

    private int totalLength = 0;
    private int bound = 100000;

    /**
     * Creates a platform AcousticEchoCanceler on the recorder's audio session when the device runs
     * API 16 or later and offers one.
     */
    @TargetApi(16)
    private void enableNativeAECifAvailable(AudioRecord ar) {
        if (Build.VERSION.SDK_INT >= 16 && AcousticEchoCanceler.isAvailable()) {
            Log.i(TAG, "Enabling native AEC");
            AcousticEchoCanceler.create(ar.getAudioSessionId());
        }
    }

    // function will block and wait up to 2 seconds for the record thread to end
    public void stopRecord() {
        // interrupt wakes the sleeps in waitOrder and run so the thread sees running is false.
        // join is capped at 2000 ms, so this can return while the thread is still running.
        running = false;
        interrupt();

        try {
            join(2000);
        } catch (InterruptedException e) {
            Log.e("yy-audio-record", "Stop recorder record thread was interrupted.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "joint thread encountered an unexpected exception!");
        }
    }

    /**
     * Snapshots the recorder's actual settings; these can differ from the manager's after a source
     * switch, which makes isParamsChanged report a change.
     */
    private void fileCurrentRecordParams(AudioRecord ar) {
        filedMicType = ar.getAudioSource();
        filedMicSampleRate = ar.getSampleRate();
        filedMicChannel = ar.getChannelConfiguration();
        filedMicSampleBit = ar.getAudioFormat();
    }

    /**
     * True when any of the four manager settings differs from the snapshot; always false before
     * mADM is set.
     */
    private boolean isParamsChanged() {
        if (mADM != null &&
                (mADM.getRecordChannelConfig() != filedMicChannel ||
                        mADM.getRecordSource() != filedMicType ||
                        mADM.getRecordSampleRate() != filedMicSampleRate ||
                        mADM.getRecordSampleBitConfig() != filedMicSampleBit)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the number of bytes accepted, which run adds to totalLength.
     */
    private native int writeNativeData(byte[] buffer, int len);

    private native int write8Kto16KNativeData(byte[] buffer, int len);

    private native void updateAudioRecordAllZeroState(int retryTimes);

    private native void clearFarQueue();
}
