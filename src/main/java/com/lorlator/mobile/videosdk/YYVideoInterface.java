/*
 * Wraps a native video engine for a call: nearly every public method forwards a setting or a
 * statistics query to the proxy returned by Env.yyvideoJniProxy(), while a few fields stay on the
 * Java side. Setup runs in order: prepare stores the call identifiers in mVideoId, networkOP
 * passes those identifiers with a list of video servers to the native prepare, and startVideo
 * connects using sizes supplied by the subclass. Congestion control is chosen from two peer
 * capability flags, the SDK configuration and the debug state, and re-evaluated whenever a peer
 * flag changes. Subclasses supply camera, view and encoder details through the abstract methods.
 */
package com.lorlator.mobile.videosdk;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.VideoId;
import com.lorlator.mobile.video.env.Env;

import java.util.List;

public abstract class YYVideoInterface {

    /**
     * Rate-control method passed to connectVS in startVideo, defaulting to 2; setRCMethod only
     * changes this field, so a new value takes effect only if it is set before startVideo runs.
     */
    private int mRCMethodType = 2;
    /**
     * Peer capability flags read by enableCongestionControl and setPeerSupportLongGop; both start
     * false, so the mode 3 path stays closed until a peer reports support.
     */
    private boolean peerSupportNewAlgo = false;
    private boolean peerSupportLongGop = false;

    /**
     * Static and called on the proxy class itself, so it needs no instance and does not go through
     * Env; the address is an int and the port a short, matching the native signature.
     */
    public static void setProxy(boolean disable, int ip, short port) {
        YYVideoJniProxy.yyvideo_set_proxy_info(disable, ip, port);
    }

    public static void setProxyAuth(boolean disable, String name, String pwd) {
        YYVideoJniProxy.yyvideo_set_proxy_auth_name(disable, name, pwd);
    }

    public void setInitCodeRate(int rate) {
        Env.yyvideoJniProxy()
           .yyvideo_setInitCodeRate(rate);
    }

    public void setCodeRateRange(int minRate, int maxRate) {
        Env.yyvideoJniProxy()
           .yyvideo_setCodeRateRange(minRate, maxRate);
    }

    public int getCodeRate() {
        return Env.yyvideoJniProxy()
           .yyvideo_getCodeRate();
    }

    public void setInitFrameRate(int fps) {
        Env.yyvideoJniProxy()
           .yyvideo_setInitFrameRate(fps);
    }

    public int getFrameRate() {
        return Env.yyvideoJniProxy()
           .yyvideo_getFrameRate();
    }

    public float getRealEncodeFrameRate() {
        return Env.yyvideoJniProxy()
           .yyvideo_getRealEncodeFrameRate();
    }

    public float getRealPlayFrameRate() {
        return Env.yyvideoJniProxy()
                .yyvideo_getRealPlayFrameRate();
    }

    public void setEncodeType(int type) {
    }

    public void setPeerDecoderCfg(int value) {
        Env.yyvideoJniProxy()
        .setPeerDecoderCfg(value);
    }

    public int getCodecType() {
        return Env.yyvideoJniProxy()
           .yyvideo_getCodecType();
    }

    public int getWriteCodeRate() {
        return Env.yyvideoJniProxy()
           .yyvideo_getWriteCodeRate();
    }

    public int getReadCodeRate() {
        return Env.yyvideoJniProxy()
           .yyvideo_getReadCodeRate();
    }

    public int getBytesSend() {
        return Env.yyvideoJniProxy()
           .yyvideo_getBytesSend();
    }

    public int getBytesRecv() {
        return Env.yyvideoJniProxy()
           .yyvideo_getBytesRecv();
    }

    public int getRtt() {
        return Env.yyvideoJniProxy()
           .yyvideo_getRtt();
    }

    public int getLossRate() {
        return Env.yyvideoJniProxy()
           .yyvideo_getLossRate();
    }

    public int getLossPackageCount() {
        return Env.yyvideoJniProxy()
                .yyvideo_getLossPackageCount();
    }

    public int getVideoEncodeBytes() {
        return Env.yyvideoJniProxy()
           .yyvideo_getVideoEncodeBytes();
    }


    public int getBandwidth() {
        return Env.yyvideoJniProxy().yyvideo_getBandwidth();
    }

    public int getEncodeCount() {
        return Env.yyvideoJniProxy()
           .yyvideo_getEncodeFrameCount();
    }

    public int getCameraCapCount() {
        return Env.yyvideoJniProxy()
           .yyvideo_getCameraFrameCount();
    }

    public int getPlayedFrameCount() {
        return Env.yyvideoJniProxy()
           .yyvideo_getPlayedFrameCount();
    }

    public int getLastEncodeTime() {
        return Env.yyvideoJniProxy()
           .yyvideo_getLastEncodeTime();
    }

    public int getLastDownsamplingTime() {
        return Env.yyvideoJniProxy().yyvideo_getLastDownsamplingTime();
    }

    public void enableLoopback(boolean enable) {
        Env.yyvideoJniProxy()
           .yyvideo_setNetworkLoopTestMode(enable);
    }

    public void enableP2pInServer(boolean value) {
        Env.yyvideoJniProxy()
           .yyvideo_enableP2pInServer(value);
    }

    public void enableFecVideo(boolean enable) {
        Env.yyvideoJniProxy()
           .yyvideo_enableFec(enable);
    }

    public void enableP2pVideo(boolean enable) {
        // The local IP is refreshed on each call, so the punch uses the address current at that
        // moment.
        Env.yyvideoJniProxy()
           .yyvideo_enableP2pPunch(enable, NetworkUtil.refreshAndGetLocalIp());
    }

    public void enableVideoP2pModify(boolean enable) {
        Env.yyvideoJniProxy()
           .yyvideo_enableVideoModifiedP2p(enable);
    }


    public void enableVideoDataWithAck(boolean enable) {
        Env.yyvideoJniProxy()
           .yyvideo_enableVideoDataWithAck(enable);
    }

    public void enableNewAck(boolean enable) {
        Env.yyvideoJniProxy()
           .yyvideo_enableNewAck(enable);
    }

    public void remoteVideoIsClosed(boolean isClosed) {    //对端的视频是否非正常关闭，如对端应用程序crash，Android 4.1以下后台crash等
        Env.yyvideoJniProxy()
           .yyvideo_remoteVideoIsClosed(isClosed);
    }

    public void setIsCaller(boolean isCaller) {
        Env.yyvideoJniProxy()
           .yyvideo_setIsCaller(isCaller);
    }

    public void setRCMethod(int rcMethod) {
        mRCMethodType = rcMethod;
    }

    /**
     * Chooses the native mode: 0 when disabled, 3 when the peer supports the new algorithm and
     * either videoWebrtcAlgoSetting is above 0 or debug logging is on, otherwise 1. Example:
     * setting 5 with the peer flag set and debug off gives mode 3, and 5 & 4 = 4 turns the new ack
     * on; setting 1 gives mode 3 with the new ack off; an unset peer flag gives mode 1 whatever
     * the setting.
     */
    public void enableCongestionControl(boolean enable) {

        // New ack is cleared first, so every path ends with it off unless the mode 3 branch turns
        // it back on.
        enableNewAck(false);

        if (!enable) {
            Env.yyvideoJniProxy()
               .yyvideo_setCongestionControlMode(0);
        } else {

            boolean supportLongGop = false;

            if (peerSupportNewAlgo && (SdkEnvironment.CONFIG.videoWebrtcAlgoSetting > 0 || Log.isDebugEnabled())) {
                Env.yyvideoJniProxy()
                   .yyvideo_setCongestionControlMode(3);
                // Long GOP is used only together with mode 3 and only if the peer reported it; the
                // mode 1 branch leaves it false.
                supportLongGop = peerSupportLongGop;
                if ((SdkEnvironment.CONFIG.videoWebrtcAlgoSetting & 4) != 0 || Log.isDebugEnabled()) {
                    enableNewAck(true);
                } else {
                    enableNewAck(false);
                }
            } else {
                Env.yyvideoJniProxy()
                   .yyvideo_setCongestionControlMode(1);
            }
            Env.yyvideoJniProxy()
               .yyvideo_setLongGopEnabled(supportLongGop);
        }
    }


    public void enableCongestionExtrafun1(boolean enable) {
        Env.yyvideoJniProxy()
                .yyvideo_enableCongestionExtrafun1(enable);
    }

    public void enableCongestionExtrafun2(boolean enable) {
        Env.yyvideoJniProxy()
                .yyvideo_enableCongestionExtrafun2(enable);
    }

    /**
     * The native mode is read back to decide whether congestion control is currently on: any
     * nonzero mode counts as enabled and is re-applied so that it switches between 1 and 3 for the
     * new flag, while mode 0 stays off.
     */
    public void setPeerSupportNewAlgo(boolean enable) {
        peerSupportNewAlgo = enable;
        boolean status = Env.yyvideoJniProxy().yyvideo_getCongestionControlMode() != 0;
        enableCongestionControl(status);
    }

    public void setPeerSupportLongGop(boolean isSupport) {
        peerSupportLongGop = isSupport;
        // Uses the same rule as enableCongestionControl: long GOP is on only when the peer
        // supports it and the native mode is already 3, so calling this before congestion control
        // is configured turns it off.
        if (peerSupportLongGop && Env.yyvideoJniProxy().yyvideo_getCongestionControlMode() ==3) {
            Env.yyvideoJniProxy()
                    .yyvideo_setLongGopEnabled(true);
        } else {
            Env.yyvideoJniProxy()
                    .yyvideo_setLongGopEnabled(false);
        }

    }

    @Deprecated
    public void setCongestionControlMod(int mod) {

    }

    public void enableVideoInterleave(boolean p2pEnabled) {
        Env.yyvideoJniProxy()
           .yyvideo_enableVideoInterleave(p2pEnabled);
    }

    public void enableModifiedCongestionControl(boolean congestionEnable) {
        Env.yyvideoJniProxy()
           .yyvideo_enableModifiedCongestionControl(congestionEnable);
    }

    /**
     * Switches debug output both in the native engine and in the Java Log helper.
     */
    public void enableDebug(boolean debug) {
        Env.yyvideoJniProxy()
           .yyvideo_enableDebug(debug);
        Log.enableDebug(debug);
    }

    public void enableGroup(boolean enable) {
        Env.yyvideoJniProxy()
           .yyvideo_enableGroup(enable);
    }

    public void checkConnect() {
        Env.yyvideoJniProxy()
           .yyvideo_checkConnect();
    }

    public void setLowQualityMonitor(int lowSpeedRate,
                                     int lowPercent,
                                     int lowSeconds) {
        Env.yyvideoJniProxy()
           .yyvideo_setLowQualityMonitor(lowSpeedRate, lowPercent, lowSeconds);
    }





    /**
     * Holds the identifiers saved by prepare until networkOP hands them to the native layer.
     */
    private VideoId mVideoId = new VideoId();

    /**
     * Only logs and stores the values; nothing reaches the native layer until networkOP. The mid
     * argument is logged under the label sid.
     */
    public void prepare(int uid, int mid, int my_id, int remote_id, int loginStamp, byte[] cookies) {
        Log.i("yy-biz", "prepare: uid=" + uid + ", sid=" + mid + ", localMid=" + my_id
                + ", remoteMid=" + remote_id + ", loginStamp=" + loginStamp);
        mVideoId.saveInfo(uid, mid, my_id, remote_id, loginStamp, cookies);
    }

    /**
     * Turns the server list into three parallel arrays, where index i of ips, tcpPorts and
     * udpPorts describes the same server; an empty list yields zero-length arrays.
     */
    public void handleReget(List<IPInfo> vsList) {
        int[] ips = new int[vsList.size()];
        short[][] tcpPorts = new short[vsList.size()][];
        short[][] udpPorts = new short[vsList.size()][];

        int index = 0;
        for (IPInfo ipInfo : vsList) {
            ips[index] = ipInfo.getIP();
            tcpPorts[index] = listToShortHelper(ipInfo.getTcpPorts());
            udpPorts[index] = listToShortHelper(ipInfo.getUdpPorts());
            index++;
        }

        Env.yyvideoJniProxy()
           .yyvideo_handleRegetRes(ips, tcpPorts, udpPorts);
    }

    public void stopStat() {
        Env.yyvideoJniProxy()
           .yyvideo_stopStat();
    }

    // 返回本地手机是否支持硬编码机型
    public boolean isSupportHardWareEncode() {
        return Env.yyvideoJniProxy()
           .isSupportHardWareEncode();
    }

    //返回本地手机是否支持硬编码H264机型
    public boolean isSupportAVCHardWareEncode() {
        return Env.yyvideoJniProxy().isSupportAVCHardWareEncode();
    }

    //返回本地手机是否支持硬编码H265机型
    public boolean isSupportHEVCHardWareEncode() {
        return Env.yyvideoJniProxy().isSupportHEVCHardWareEncode();
    }

    // 返回本地Codec编码复杂度
    public abstract int getCodcComplexityLevel();


    /**
     * Each port is narrowed to 16 bits, so values above 32767 become negative shorts, for example
     * 40000 becomes -25536; a null element throws NullPointerException when unboxed.
     */
    private short[] listToShortHelper(List<Integer> list) {
        short[] vec = new short[list.size()];
        int idx = 0;
        for (Integer e: list) {
            vec[idx++] = (short)(e.intValue());
        }
        return vec;
    }

    /**
     * Builds the same parallel server arrays as handleReget, but sends them together with the
     * identifiers in mVideoId to the native prepare, so prepare must be called first for those
     * identifiers to be current.
     */
    public void networkOP(int networkType, List<IPInfo> vsList) {
        int[] ips = new int[vsList.size()];
        short[][] tcpPorts = new short[vsList.size()][];
        short[][] udpPorts = new short[vsList.size()][];

        int index = 0;
        for (IPInfo ipInfo : vsList) {
            ips[index] = ipInfo.getIP();
            tcpPorts[index] = listToShortHelper(ipInfo.getTcpPorts());
            udpPorts[index] = listToShortHelper(ipInfo.getUdpPorts());
            index++;
        }

        Env.yyvideoJniProxy()
                .yyvideo_prepare(mVideoId.uid, mVideoId.sid, mVideoId.miId, mVideoId.reId,
                        mVideoId.loginStamp, mVideoId.cookies, ips, tcpPorts, udpPorts);
    }

    /**
     * Auto flesh mode is set from the configuration before connecting so that the connection
     * starts with it; the connect call gathers the encode and resampled camera sizes, the slice
     * flag and the complexity level from the subclass, plus mRCMethodType.
     */
    public void startVideo() {
        Env.yyvideoJniProxy()
            .yyvideo_enableAutoFleshMode(SdkEnvironment.CONFIG.videoUseAutoFlesh);
        Env.yyvideoJniProxy()
           .yyvideo_connectVS(getEncodeWidth(), getEncodeHeight(),
                              getCameraOpenWidthAfterResample(), getCameraOpenHeightAfterResample(),
                              mRCMethodType, getEncodeUse2SliceFlag(), getCodcComplexityLevel());
    }

    public abstract void switchViews();

    public abstract void setPreviewEncodeResolutionSelectionMode(int value);

    public abstract void setPreferEncodeResolution(int preferResWidth, int preferResHeight);

    public abstract void pauseCapture();

    public abstract void resumeCapture();

    public abstract boolean IsPreviewInFront();

    /**
     * Protected because startVideo reads it when connecting; the width and height after resampling
     * are passed as one pair.
     */
    protected abstract int getCameraOpenHeightAfterResample();

    protected abstract int getCameraOpenWidthAfterResample();

    public abstract void fixUVPlanePosition(boolean needFixUV);

    public abstract void checkCaptureSizeIntent();

    public abstract void setCaptureMaxResolution(int height, int width);


    public abstract void setDisplayAutoFleshMode(int localParameter, int remoteParameter);
    public abstract void setSurfaceView(SurfaceView view, GLSurfaceView preViewRemote, GLSurfaceView preViewLocal);

    /**
     * Read together with getEncodeHeight in startVideo as the encode size sent to connectVS.
     */
    public abstract int getEncodeWidth();

    public abstract int getEncodeHeight();

    public abstract int getCameraOpenWidth();

    public abstract int getCameraOpenHeight();

    public abstract int getVideoDuration();

    public abstract int getRemoteWidth();

    public abstract int getRemoteHeight();

    /**
     * Sent as an int flag to connectVS in startVideo.
     */
    public abstract int getEncodeUse2SliceFlag();

    public abstract boolean switchCamera(int cameraId);



}
