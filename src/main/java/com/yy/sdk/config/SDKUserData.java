/*
 * Serializes the whole object with Java serialization, encrypts it with SDKCipher, and writes it
 * through the locked file helpers in Utils. The constructor runs load, which decrypts the file,
 * deserializes a copy and copies its fields into this instance. A file that cannot be decrypted or
 * deserialized is deleted, leaving the defaults. save, clear and load hold the object lock, so
 * they never interleave on one instance.
 */
package com.yy.sdk.config;

import android.content.Context;

import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The account that activation and LBS login leave: uid, cookie, phone, linkd addresses. Kept in
 * an encrypted file beside network.dat, read at construction and written by save.
 */
public class SDKUserData implements Serializable {
    /**
     * Kept fixed so that saved files still deserialize; a changed value would make load fail and
     * delete the file.
     */
    private static final long serialVersionUID = 1L;
    private static final String FILE_NAME = "userdata.dat";

    /**
     * transient keeps the Context out of the file, so a deserialized copy has it null; this is why
     * load copies the fields instead of keeping the copy.
     */
    private transient Context mContext;

    public int uid;
    public int appId;
    public long phoneNo;
    public byte[] cookie;
    public String deviceId;
    public int clientIp;
    public int timestamp;
    public int clientlbsResTs;
    public List<IpInfo> linkAddrs;
    public boolean logouted;

    public SDKUserData(Context context) {
        mContext = context;
        load();
    }

    public synchronized void save() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream outStream = new ObjectOutputStream(out);
            outStream.writeObject(this);
            outStream.close();
            byte[] data = SDKCipher.encrypt(mContext, out.toByteArray());
            // If encryption fails, nothing is written and any existing file stays as it was.
            if (data == null) {
                return;
            }
            File file = Utils.getPersistentFile(mContext, FILE_NAME);
            // Creates the directory first so that the first save can write the file.
            file.getParentFile().mkdirs();
            Utils.writeFileLocked(file, data);
        } catch (Exception e) {
            Log.e("lorlator-svc", "user data save throws exception", e);
        }
    }

    /** Forgets the account, in memory and on disk. */
    public synchronized void clear() {
        uid = 0;
        appId = 0;
        phoneNo = 0;
        cookie = null;
        deviceId = null;
        clientIp = 0;
        timestamp = 0;
        clientlbsResTs = 0;
        linkAddrs = null;
        // logouted goes back to false along with the other fields.
        logouted = false;
        Utils.clearFileLocked(Utils.getPersistentFile(mContext, FILE_NAME));
    }

    private synchronized void load() {
        File file = Utils.getPersistentFile(mContext, FILE_NAME);
        byte[] data = Utils.readFileLocked(file);
        if (data == null) {
            return;
        }
        byte[] plain = SDKCipher.decrypt(mContext, data);
        try {
            if (plain == null) {
                // A decrypt failure is turned into an exception so that it takes the same path as
                // a bad serialized object, and the file gets deleted.
                throw new IllegalStateException("decrypt failed");
            }
            SDKUserData saved = (SDKUserData) new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
            uid = saved.uid;
            appId = saved.appId;
            phoneNo = saved.phoneNo;
            cookie = saved.cookie;
            deviceId = saved.deviceId;
            clientIp = saved.clientIp;
            timestamp = saved.timestamp;
            clientlbsResTs = saved.clientlbsResTs;
            linkAddrs = saved.linkAddrs;
            logouted = saved.logouted;
        } catch (Exception e) {
            Log.e("lorlator-svc", "user data load failed, dropped", e);
            // The fields keep their default values, and the next save writes a fresh file.
            file.delete();
        }
    }
}
