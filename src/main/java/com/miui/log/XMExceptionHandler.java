/*
 * Records crashes to external storage. registerExceptionHandler installs a DefaultExceptionHandler
 * as the process-wide default and keeps the Context. handlerException then builds one JSON object:
 * populateCommonData adds device and app fields, and populateFcData adds the throwable's class,
 * top frame and trace. saveErrorInfoToSDCard logs that object, writes it as a timestamped
 * "_fc.log" file and then captures logcat into a "_logcat.log" file in LOG_FC_PATH. Both writers
 * first call prepareLogDir to bound the folder. A nested AsyncTask can also post the JSON as a
 * form signed with an MD5 key.
 */
package com.miui.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class XMExceptionHandler {

    protected static final String TAG = "XMExceptionHandler";

    /**
     * Values for the type argument of handlerException; the two-argument overload passes
     * UNCAUGHT_EXCEPTION.
     */
    public static final int UNCAUGHT_EXCEPTION = 0;
    public static final int CAUGHT_EXCEPTION = 1;

    /**
     * Set by registerExceptionHandler; until then handlerException returns without recording
     * anything.
     */
    private static boolean initialized = false;

    /**
     * Keys of the crash JSON: populateCommonData writes network, device, platform, build_version,
     * package_name and app_version, and populateFcData writes error_type, exception_class,
     * exception_source_method and stack_track.
     */
    protected static final String JSON_ERROR_TYPE = "error_type";
    protected static final String JSON_DEVICE = "device";
    protected static final String JSON_PLATFORM = "platform";
    protected static final String JSON_BUILD_VERSION = "build_version";
    protected static final String JSON_PACKAGE_NAME = "package_name";
    protected static final String JSON_APP_VESION = "app_version";
    protected static final String JSON_NETWORK = "network";
    protected static final String JSON_EXCEPTION_CLASS = "exception_class";
    protected static final String JSON_EXCEPTION_SOURCE_METHOD = "exception_source_method";
    protected static final String JSON_STACK_TRACK = "stack_track";
    protected static final String JSON_ANR_ACTIVITY = "anr_activity";
    protected static final String JSON_ANR_CAUSE = "anr_cause";
    protected static final String JSON_IMEI = "imei";

    /**
     * Written under error_type by populateFcData for every recorded throwable.
     */
    protected static final String ERROR_TYPE_FC = "fc";

    /**
     * Joined in P1, P2, P3 order after a trailing "&" in getKeyFromParams, before the string is
     * Base64-encoded and hashed.
     */
    private static final String SALT_P1 = "00000000-";
    private static final String SALT_P2 = "0000-0000-0000-";
    private static final String SALT_P3 = "000000000000";

    /**
     * Assigned only when registerExceptionHandler installs a handler; createErrorInfo and
     * printCommonInfo pass it to populateCommonData, which calls methods on it, so a non-null
     * value is needed before either runs.
     */
    private static Context mContext = null;
    /**
     * SimpleDateFormat keeps mutable state, so formatNow locks on it; the pattern uses underscores
     * and dashes instead of spaces and colons, so the result can go straight into file names.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public static String ROOT_NAME = "MiuiVoip";
    /**
     * These paths are built at class load and rebuilt from ROOT_NAME whenever setRootName is called.
     */
    public static String LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + ROOT_NAME + File.separator + "log/";
    /**
     * Ends in "/", so callers append a bare file name such as the timestamp plus "_fc.log".
     */
    public static String LOG_FC_PATH = LOG_PATH + "fc/";
    /**
     * Relative, unlike LOG_PATH and LOG_FC_PATH, which start from the external storage root.
     */
    public static String LOG_DEBUG_PATH = ROOT_NAME + "/log/debug/";

    /**
     * Values already copied out of the path fields by a caller keep the old root; the crash path
     * reads LOG_FC_PATH when it runs, so it picks up the latest value.
     */
    public static void setRootName(String rootName){
    	ROOT_NAME = rootName;
    	LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + ROOT_NAME + File.separator + "log/";
    	LOG_FC_PATH = LOG_PATH + "fc/";
    	LOG_DEBUG_PATH = ROOT_NAME + "/log/debug/";
    }

    private static String formatNow() {
        synchronized (sDateFormat) {
            return sDateFormat.format(new Date());
        }
    }
    
    /**
     * A new handler is installed when the current default is not already a
     * DefaultExceptionHandler, or whenever captureSystemExceptionHandler is true. Repeated calls
     * with false therefore do not stack wrappers. initialized is set in every case, but mContext
     * only when a handler is installed.
     */
    public static void registerExceptionHandler(Context context, boolean captureSystemExceptionHandler) {
        initialized = true;
        UncaughtExceptionHandler systemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(systemUncaughtExceptionHandler instanceof DefaultExceptionHandler) || captureSystemExceptionHandler) {
        	if (captureSystemExceptionHandler){
        		// With capture requested the previous default is not passed on, so the new handler
        		// receives null instead of the prior one.
        		systemUncaughtExceptionHandler = null;
        	}
        	UncaughtExceptionHandler customUncaughtExceptionHandler = new DefaultExceptionHandler(systemUncaughtExceptionHandler);
            Thread.setDefaultUncaughtExceptionHandler(customUncaughtExceptionHandler);
            mContext = context;
        }
    }

    public static void handlerException(Thread thread, Throwable ex) {
        handlerException(thread, ex, UNCAUGHT_EXCEPTION, null);
    }

    /**
     * Returns quietly before registration. After registration a null throwable is rejected with
     * IllegalArgumentException rather than producing an empty report.
     */
    public static void handlerException(final Thread thread, final Throwable ex, int type, String s) {
        if (!initialized) {
            return;
        }
        if (ex == null) {
            throw new IllegalArgumentException("the throwable is null.");
        }

        JSONObject jsErrorInfo = createErrorInfo(ex);
        saveErrorInfoToSDCard(jsErrorInfo.toString(), ex);
    }

    /**
     * Both populate steps fill the same object with disjoint keys, so their order does not change
     * the result.
     */
    private static JSONObject createErrorInfo(Throwable ex) {
        JSONObject js = new JSONObject();
        populateCommonData(js, mContext);
        populateFcData(js, ex);

        return js;
    }

    /**
     * The JSON text holds escaped newlines from the stack trace. They become real line breaks,
     * escaped tabs are dropped, and each comma gets a line break, including commas inside trace
     * text. For example, {"device":"X","platform":"Y"} is written with "platform" starting a
     * second line. The fc file and the logcat file each call formatNow, so their timestamps can
     * differ if the clock passes a second boundary between them.
     */
    public static void saveErrorInfoToSDCard(String js, Throwable ex) {
        //transform to multi lines so have better eye view :)
        String errorLog = js.replace("\\n", "\n").replace("\\t", "").replace(",", ",\n");
        Log.e(TAG, errorLog, ex);
        writeLogToSDCard(LOG_FC_PATH, errorLog);
        writeLogcatToSDCard(LOG_FC_PATH);
    }

    /**
     * Runs at the start of writeLogcatToSDCard, before the logcat capture begins, and needs
     * mContext for the same reason as createErrorInfo.
     */
    public static void printCommonInfo() {
        JSONObject js = new JSONObject();
        populateCommonData(js, mContext);
        Log.i(TAG, js.toString());
        Log.i(TAG, "get log time is " + formatNow());
        printBuildInfo();
    }

    /**
     * create the log dir if needed and delete its oldest file once it holds 10 or more files
     */
    private static void prepareLogDir(String path) {
        //清除旧的日志文件
        File dir = new File(path);
        // A plain file at the directory path is removed so that mkdirs can create the directory in
        // its place.
        if (dir.isFile()) {
	     dir.delete();
	}
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // listFiles gives null if the directory could not be created, which skips the cleanup.
        File[] files = dir.listFiles();
        // One file is removed per call, and each writer then adds one. With ten files the count
        // drops to nine, then returns to ten, so the folder stays at ten once it gets there.
        if (files != null && files.length >= 10) {
            File lastModifiedFile = files[0];
            for (File file : files) {
                // Strict less-than keeps the first listed file when two share the oldest
                // timestamp.
                if (file.lastModified() < lastModifiedFile.lastModified()) {
                    lastModifiedFile = file;
                }
            }
            lastModifiedFile.delete();
        }
    }

    /**
     * Returns false without touching any file when SDCardUtils reports no card; otherwise the
     * result comes from the two-argument overload.
     */
    public static boolean writeLogcatToSDCard(String path) {
        printCommonInfo();
        boolean isCatchLogSuccess = false;
        if (!SDCardUtils.isSDCardExist()) {
            return isCatchLogSuccess;
        }
        prepareLogDir(path);

        String sectionName = formatNow();

        isCatchLogSuccess = writeLogcatToSDCard(path, sectionName+"_logcat.log");
        Log.i(TAG, "write log to " + path + sectionName + "_logcat.log");

        return isCatchLogSuccess;
    }

    /**
     * Copies the output of a "logcat" process into path+file. Just before reading starts, a marker
     * holding the current millisecond time is logged, and the loop stops at the first line that
     * contains it. It also stops if the stream ends.
     */
    private static boolean writeLogcatToSDCard(String path, String file) {

        boolean result = false;
        FileOutputStream fos = null;
        Process process = null;
        try {
          File log = new File(path + file);
          if (!log.exists()){
            log.createNewFile();
          }
          fos = new FileOutputStream(log);

          String line="";
          process = Runtime.getRuntime().exec("logcat");
          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
          long start = System.currentTimeMillis();
          final String endtag = "ENDTAG-"+System.currentTimeMillis();
          Log.i(TAG, endtag);
          int lineCount = 0;
          while ((line=bufferedReader.readLine())!=null){
              // readLine drops the line terminator, so one is added back before writing.
              line = line + "\n";
              lineCount++;
              fos.write(line.getBytes());
              if (line.contains(endtag)){
                  bufferedReader.close();
                  break;
              }
          }
          // Also set when the stream ends without the marker line ever appearing.
          result = true;
          Log.i(TAG,"get log line count is " + lineCount);
          Log.i(TAG,"get log time is " + (System.currentTimeMillis() - start));
        } catch (FileNotFoundException e) {
          Log.e(TAG, e);
        } catch (IOException e) {
          Log.e(TAG, e);
        } finally {
          // Stops the logcat child process, which would otherwise keep running after reading
          // stops.
          if (process != null) {
            process.destroy();
          }
          if (fos != null) {
            try {
              fos.close();
            } catch (Exception e) {
              Log.e(TAG, e);
            }
          }
        }

        return result;
    }

    /**
     * The content goes to path plus a timestamp plus "_fc.log", after prepareLogDir has made sure
     * the folder exists.
     */
    public static void writeLogToSDCard(String path, String logContent) {
        if (!SDCardUtils.isSDCardExist()) {
            return;
        }
        prepareLogDir(path);

        String sectionName = formatNow();
        String saveLogPath = path + sectionName + "_fc.log";

        writeToFile(saveLogPath, logContent);
        Log.i(TAG, "write log to " + saveLogPath);
    }

    /**
     * FileWriter replaces any existing file at the path and needs the parent directory to exist.
     * I/O errors are logged here and not passed to the caller.
     */
    public static void writeToFile(String path, String logContent) {
        BufferedWriter bw = null;
        try {
            // write into sd card, and create it if file not exists
            bw = new BufferedWriter(new FileWriter(path));
            bw.write(logContent);
        } catch (IOException e) {
            Log.e(TAG, "write to fc log exception : " + e);
        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "there is someting wrong in closing BufferedWriter :" + e);
            }
        }
    }

    /**
     * False when the device has no active network; otherwise reports whether that network is
     * available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Decided only by the active network's type, and false when there is none.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * getPackageInfo runs before any put, so a NameNotFoundException leaves all six common keys
     * unset. A JSONException stops at the failing put and keeps the keys added before it.
     */
    protected static void populateCommonData(JSONObject jsPost, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // get app version
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            jsPost.put(JSON_NETWORK, getNetworkName(context));
            jsPost.put(JSON_DEVICE, android.os.Build.MODEL);
            jsPost.put(JSON_PLATFORM, Build.VERSION.RELEASE);
            jsPost.put(JSON_BUILD_VERSION, Build.VERSION.INCREMENTAL);
            jsPost.put(JSON_PACKAGE_NAME, pi.packageName);
            jsPost.put(JSON_APP_VESION, pi.versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
    }

    /**
     * When the throwable has no frames, all three fields get the same placeholder text. Otherwise
     * the full printed trace is kept, and the source method is taken from frame 0, the frame where
     * the throwable was created, as "class.method", for example "com.a.B.run". The class recorded
     * is the outer throwable's, not its cause's.
     */
    protected static void populateFcData(JSONObject jsPost, Throwable ex) {
        String callstack = "";
        String errorClass = "";
        String errorSourceMethod = "";

        if (ex.getStackTrace() != null && ex.getStackTrace().length != 0) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            callstack = result.toString();

            // get exception class
            errorClass = ex.getClass().getName();

            // get source method
            StackTraceElement stackTraceelement = ex.getStackTrace()[0];
            errorSourceMethod = stackTraceelement.getClassName() + "." + stackTraceelement.getMethodName();
        } else {
            callstack = "no Stack Trace info";
            errorClass = "no Stack Trace info";
            errorSourceMethod = "no Stack Trace info";
        }

        try {
            jsPost.put(JSON_ERROR_TYPE, ERROR_TYPE_FC);
            jsPost.put(JSON_EXCEPTION_CLASS, errorClass);
            jsPost.put(JSON_EXCEPTION_SOURCE_METHOD, errorSourceMethod);
            jsPost.put(JSON_STACK_TRACK, callstack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the carrier name from TelephonyManager, which is what fills the network key.
     */
    private static String getNetworkName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    /**
     * Sorts the list in place by name, so the caller's list order changes. It then joins pairs as
     * name=value with "&", appends "&" and the salt pieces, Base64-encodes the UTF-8 bytes and
     * returns their MD5 as 32 uppercase hex digits. For example, a single pair gives
     * "error=<json>&" followed by the salt.
     */
    private static String getKeyFromParams(List<NameValuePair> params) {
        String s = null;
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair pair1, NameValuePair pair2) {
                return pair1.getName().compareTo(pair2.getName());
            }
        });
        StringBuilder keyBuilder = new StringBuilder();
        boolean first = true;
        for (NameValuePair nameValuePair : params) {
            if (!first) {
                keyBuilder.append("&");
            }
            keyBuilder.append(nameValuePair.getName()).append("=").append(nameValuePair.getValue());
            first = false;
        }
        keyBuilder.append("&").append(SALT_P1);
        keyBuilder.append(SALT_P2);
        keyBuilder.append(SALT_P3);

        s = keyBuilder.toString();
        return CommonUtils.getMd5Digest(new String(Base64Coder.encode(CommonUtils.getBytes(s))));
    }

    private static class CommonUtils {
        /**
         * Falls back to the platform default charset only if UTF-8 is reported as unsupported.
         */
        public static byte[] getBytes(String s) {
            byte[] bytes = null;
            try {
                bytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = s.getBytes();
            }
            return bytes;
        }

        /**
         * Signum 1 makes the BigInteger non-negative, and %032X left-pads with zeros, so a digest
         * starting with byte 0x0A prints as "0A…" instead of losing the leading zero. A missing
         * MD5 provider is rethrown unchecked.
         */
        public static String getMd5Digest(String s) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(getBytes(s));
                final BigInteger hash = new BigInteger(1, digest.digest());
                return String.format("%1$032X", hash);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class Base64Coder {
        /**
         * Filled in order A–Z (0–25), a–z (26–51), 0–9 (52–61), then '+' (62) and '/' (63).
         */
        private static char[] map1 = new char[64];
        static {
            int i = 0;
            for (char c = 'A'; c <= 'Z'; c++)
                map1[i++] = c;
            for (char c = 'a'; c <= 'z'; c++)
                map1[i++] = c;
            for (char c = '0'; c <= '9'; c++)
                map1[i++] = c;
            map1[i++] = '+';
            map1[i++] = '/';
        }

        /**
         * Reverse lookup from an ASCII character to its 6-bit value; -1 marks characters outside
         * the alphabet.
         */
        private static byte[] map2 = new byte[128];
        static {
            for (int i = 0; i < map2.length; i++)
                map2[i] = -1;
            for (int i = 0; i < 64; i++)
                map2[map1[i]] = (byte) i;
        }

        public static char[] encode(byte[] in) {
            return encode(in, 0, in.length);
        }

        /**
         * oDataLen counts characters that carry data, and oLen rounds up to whole 4-character
         * groups. For iLen=4: oDataLen=(16+2)/3=6 and oLen=(6/3)*4=8. The last group has only one
         * input byte, so out[6] and out[7] become '='.
         */
        public static char[] encode(byte[] in, int iOff, int iLen) {
            int oDataLen = (iLen * 4 + 2) / 3;
            int oLen = ((iLen + 2) / 3) * 4;
            char[] out = new char[oLen];
            for (int ip = iOff, iEnd = iOff + iLen, op = 0; ip < iEnd;) {
                int i0 = in[ip++] & 0xff;
                // Bytes past the end read as zero so a short final group can still be split into
                // four 6-bit values.
                int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
                int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
                // Three input bytes form 24 bits, which are cut into four 6-bit indexes into map1,
                // most significant bits first.
                int o0 = i0 >>> 2;
                int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
                int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
                int o3 = i2 & 0x3f;
                out[op++] = map1[o0];
                out[op++] = map1[o1];
                out[op] = op < oDataLen ? map1[o2] : '=';
                op++;
                out[op] = op < oDataLen ? map1[o3] : '=';
                op++;
            }
            return out;
        }
    }

    /**
     * Posts the crash JSON as a UTF-8 form field "error" plus a signature field "s", with a
     * 3-second connect timeout and a 5-second read timeout. A non-200 status is logged as a
     * warning, and I/O errors are printed rather than rethrown.
     */
    private static class ReportErrorTask extends AsyncTask<Void, Void, Void> {

        private JSONObject mJsPost;

        public ReportErrorTask(JSONObject jsPost) {
            mJsPost = jsPost;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpPost post = new HttpPost("http://api.feedback.example/v2/feedback");
                post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

                // add parameters
                LinkedList<NameValuePair> parameters = new LinkedList<NameValuePair>();
                parameters.add(new BasicNameValuePair("error", mJsPost.toString()));
                // Computed before "s" is added, so the signature covers only the error field.
                String md5 = getKeyFromParams(parameters);
                parameters.add(new BasicNameValuePair("s", md5));
                UrlEncodedFormEntity formEntity;
                formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
                post.setEntity(formEntity);
                // set time out
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpResponse response = client.execute(post);
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    Log.w(TAG, "send http post, failed to report errors to miui. status code:" + status);
                } else {
                    Log.i(TAG, "send http post, successed to report errors to miui.");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

	/**
	 * Collects Build fields and display metrics into one string and logs it as a single entry. It
	 * uses the system Resources rather than mContext, so it works even before registration.
	 */
	public static void printBuildInfo() {
		StringBuffer buildinfo = new StringBuffer();
		buildinfo.append("Build.ID = " + android.os.Build.ID + "\n");
		buildinfo.append("Build.DISPLAY = " + android.os.Build.DISPLAY + "\n");
		buildinfo.append("Build.PRODUCT = " + android.os.Build.PRODUCT + "\n");
		buildinfo.append("Build.DEVICE = " + android.os.Build.DEVICE + "\n");
		buildinfo.append("Build.BOARD = " + android.os.Build.BOARD + "\n");
		buildinfo.append("Build.CPU_ABI = " + android.os.Build.CPU_ABI + "\n");
		buildinfo.append("Build.CPU_ABI2 = " + android.os.Build.CPU_ABI2
				+ "\n");
		buildinfo.append("Build.MANUFACTURER = "
				+ android.os.Build.MANUFACTURER + "\n");
		buildinfo.append("Build.BRAND = " + android.os.Build.BRAND + "\n");
		buildinfo.append("Build.MODEL = " + android.os.Build.MODEL + "\n");
		buildinfo.append("Build.BOOTLOADER = " + android.os.Build.BOOTLOADER
				+ "\n");
		buildinfo.append("Build.HARDWARE = " + android.os.Build.HARDWARE + "\n");
		buildinfo.append("Build.HOST = " + android.os.Build.HOST + "\n");
		buildinfo.append("Build.SERIAL = " + android.os.Build.SERIAL + "\n");
		buildinfo.append("Build.TYPE = " + android.os.Build.TYPE + "\n");
		buildinfo.append("Build.TAGS = " + android.os.Build.TAGS + "\n");
		buildinfo.append("Build.USER = " + android.os.Build.USER + "\n");
		buildinfo.append("Build.UNKNOWN = " + android.os.Build.UNKNOWN + "\n");
		buildinfo.append("Build.VERSION.INCREMENTAL = "
				+ android.os.Build.VERSION.INCREMENTAL + "\n");
		buildinfo.append("Build.VERSION.RELEASE = "
				+ android.os.Build.VERSION.RELEASE + "\n");
		buildinfo.append("Build.VERSION.SDK_INT = "
				+ android.os.Build.VERSION.SDK_INT + "\n");
		buildinfo.append("Build.VERSION.CODENAME = "
				+ android.os.Build.VERSION.CODENAME + "\n");
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		buildinfo.append("dm.density = " + dm.density + "\n");
		buildinfo.append("dm.densityDpi = " + dm.densityDpi + "\n");
		buildinfo.append("dm.scaledDensity = " + dm.scaledDensity + "\n");
		buildinfo.append("dm.heightPixels = " + dm.heightPixels + "\n");
		buildinfo.append("dm.widthPixels = " + dm.widthPixels + "\n");
		buildinfo.append("dm.xdpi = " + dm.xdpi + "\n");
		buildinfo.append("dm.ydpi = " + dm.ydpi + "\n");
		Log.i(TAG, buildinfo.toString());
	}
}
