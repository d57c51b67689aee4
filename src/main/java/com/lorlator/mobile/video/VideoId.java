package com.lorlator.mobile.video;

/**
 * The ids of one video session, kept by prepare until networkOP hands them to the native side.
 */
public class VideoId {
    public int uid;
    public int sid;
    public int miId;
    public int reId;
    public int loginStamp;
    public byte[] cookies;

    public void saveInfo(int uid, int sid, int miId, int reId, int loginStamp, byte[] cookies) {
        this.uid = uid;
        this.sid = sid;
        this.miId = miId;
        this.reId = reId;
        this.loginStamp = loginStamp;
        this.cookies = cookies;
    }
}
