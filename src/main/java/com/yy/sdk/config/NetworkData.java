/*
 * Caches network lookup data and keeps it on disk as a Java-serialized object encrypted with
 * SDKCipher. The data covers a versioned default address map, the last feedback operator, the last
 * working address per magic key, and resolved addresses per magic key and hostname. The
 * constructor loads the file at once: it decrypts, deserializes a temporary instance, and copies
 * its fields into this one. Every save method changes fields under the object lock and then calls
 * save, which schedules one delayed write on the Daemon handler. That write serializes the whole
 * object under the same lock. Getters return copies or single values under the lock.
 */
package com.yy.sdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistent, encrypted store of network (LBS) information.
 */
public class NetworkData implements Serializable {
	/**
	 * Transient, so it is not serialized. The instance made by readObject has no context and is
	 * used only as a source for copy.
	 */
	private transient Context mContext;

	private static final String FILE_NAME								= "network.dat";
	private static final long serialVersionUID 							= 1L;
	/**
	 * Value that doUpgrade stamps into mConfigVersion after stored data is loaded.
	 */
	private static final int CONFIG_VERSION								= 1;

	/**
	 * Stays 0 when no file was ever loaded. doUpgrade stamps CONFIG_VERSION after any stored
	 * data is loaded.
	 */
	private int mConfigVersion 											= 0;
	/**
	 * 0 means no default list. saveDefaultLbsAddress accepts only a positive version that differs
	 * from this one.
	 */
	private short mDefaultLbsVersion;
	/**
	 * Key is an int IP address that Utils.getIpString turns into text. Value is the port.
	 */
	private LinkedHashMap<Integer, Short> mDefaultLbsAddresses;			// IP -> PORT
	private int mLastFeedbackOperator;
	/**
	 * Magic key mapped to the last address that worked. saveSuccessLbsAddress keeps this map at 32
	 * entries at most.
	 */
	private LinkedHashMap<String, InetSocketAddress> mLastSuccessLbsAddresses;
	/**
	 * Magic key mapped to a map from hostname to its resolved addresses. The outer map holds 32
	 * keys at most.
	 */
	private HashMap<String, HashMap<String, ArrayList<InetAddress>>> mResolvedLbsAddresses;



	/**
	 * Transient, so the deserialized temporary instance gets no task. Only the serialization step
	 * holds the lock, so encryption and the file write run on the Daemon thread without blocking
	 * getters. If encryption returns null, nothing is written and the previous file stays.
	 */
	private transient Runnable mSaveTask								= new Runnable() {
																			@Override
																			public void run() {
																				ObjectOutputStream outStream = null;
																				try {
																					ByteArrayOutputStream out = new ByteArrayOutputStream();
																					outStream = new ObjectOutputStream(out);
																					synchronized (NetworkData.this) {
																						outStream.writeObject(NetworkData.this);
																					}
																					outStream.flush();
																					byte[] data = out.toByteArray();
																					byte[] encryptedData = SDKCipher.encrypt(mContext, data);
																					if (encryptedData == null) {
																						Log.e("lorlator-svc", "network data encrypt failed length=" + data.length);
																						return;
																					}
																					File file = Utils.getPersistentFile(mContext, FILE_NAME);
																					Utils.writeFileLocked(file, encryptedData);
																				} catch (Exception e) {
																					Log.e("lorlator-svc", "network data save throws exception", e);
																				} finally {
																					if (outStream != null) {
																						try { outStream.close(); } catch (IOException e) { }
																					}
																				}
																			}
	};

	/**
	 * Loads the file on the calling thread before returning.
	 */
	public NetworkData(Context context) {
		mContext = context;
		load();
	}

	/**
	 * Returns a new list on each call, or null when no default map was saved. Each int key becomes
	 * a dotted IP string paired with its port.
	 */
	public synchronized ArrayList<InetSocketAddress> getDefaultLbsAddresses() {
		ArrayList<InetSocketAddress> addresses = null;
		if (mDefaultLbsAddresses != null) {
			addresses = new ArrayList<InetSocketAddress>();
			for (Map.Entry<Integer, Short> entry : mDefaultLbsAddresses.entrySet()) {
				Integer ip = entry.getKey();
				Short port = entry.getValue();
				String ipstr = Utils.getIpString(ip);

				addresses.add(new InetSocketAddress(ipstr, port));
			}
		}

		return addresses;
	}

	public synchronized short getDefaultLbsVersion() {
		return mDefaultLbsVersion;
	}

	/**
	 * With a stored version of 3, a call with version 3 or 0, or with a null map, changes nothing.
	 * A call with version 4 stores the map and schedules a save. The map is kept by reference, so
	 * later changes by the caller also show up here.
	 */
	public synchronized void saveDefaultLbsAddress(short version, LinkedHashMap<Integer, Short> addr) {
		if (version > 0 && mDefaultLbsVersion != version && addr != null) {
			mDefaultLbsVersion = version;
			mDefaultLbsAddresses = addr;
			save();
		}
	}

	public synchronized int getLastFeedbackOperator() {
		return mLastFeedbackOperator;
	}

	public synchronized void saveFeedbackOperator(int operator) {
		mLastFeedbackOperator = operator;
		save();
	}

	public synchronized InetSocketAddress getLastSuccessLbsAddress(String magic) {
		InetSocketAddress addr = null;
		if (mLastSuccessLbsAddresses != null && !TextUtils.isEmpty(magic)) {
			addr = mLastSuccessLbsAddresses.get(magic);
		}

		return addr;
	}

	/**
	 * Once the map holds 32 entries (size > 31), it is emptied before the put. For example, 32
	 * entries plus one new put leaves 1 entry. This happens even when magic is already a key.
	 */
	public synchronized void saveSuccessLbsAddress(String magic,
			InetSocketAddress address) {
		if (!TextUtils.isEmpty(magic) && address != null) {
			if (mLastSuccessLbsAddresses == null) {
				mLastSuccessLbsAddresses = new LinkedHashMap<String, InetSocketAddress>();
			}

			if (mLastSuccessLbsAddresses.size() > 31) {
				mLastSuccessLbsAddresses.clear();
			}

			mLastSuccessLbsAddresses.put(magic, address);
			save();
		}
	}

	/**
	 * Returns a copy of the cached list, so callers cannot change the cache. Returns null when the
	 * key is empty or unknown.
	 */
	public synchronized ArrayList<InetAddress> getResolvedAddresses(String magic, String hostname) {
		if (mResolvedLbsAddresses != null && !TextUtils.isEmpty(magic) && !TextUtils.isEmpty(hostname)) {
			HashMap<String, ArrayList<InetAddress>> cache = mResolvedLbsAddresses.get(magic);
			if (cache != null) {
				ArrayList<InetAddress> addresses = cache.get(hostname);
				if (addresses != null) {
					ArrayList<InetAddress> ret = new ArrayList<InetAddress>();
					ret.addAll(addresses);
					return ret;
				}
			}
		}

		return null;
	}

	/**
	 * The outer map is emptied only when a new magic key arrives while 32 keys exist. An existing
	 * key just gets its hostname entry replaced. The caller's list is stored as given.
	 */
	public synchronized void saveResolvedAddresses(String magic, String hostname, ArrayList<InetAddress> addresses) {
		if (!TextUtils.isEmpty(magic) && !TextUtils.isEmpty(hostname) && addresses != null) {
			if (mResolvedLbsAddresses == null) {
				mResolvedLbsAddresses = new HashMap<String, HashMap<String, ArrayList<InetAddress>>>();
			}

			HashMap<String, ArrayList<InetAddress>> cache = mResolvedLbsAddresses.get(magic);
			if (cache == null) {
				cache = new HashMap<String, ArrayList<InetAddress>>();

				if (mResolvedLbsAddresses.size() > 31) {
					mResolvedLbsAddresses.clear();
				}

				mResolvedLbsAddresses.put(magic, cache);
			}

			cache.put(hostname, addresses);

			save();
		}
	}

	/**
	 * Empties the fields and clears the file at once. A save already scheduled still runs
	 * afterwards and writes this emptied state.
	 */
	public synchronized void delete() {
		Log.trace("lorlator-svc", "clear network data");
		
		mDefaultLbsVersion = 0;
		mDefaultLbsAddresses = null;
		mLastFeedbackOperator = 0;
		mLastSuccessLbsAddresses = null;
		mResolvedLbsAddresses = null;

		File file = Utils.getPersistentFile(mContext, FILE_NAME);
		Utils.clearFileLocked(file);
	}

	/**
	 * Takes the references from the deserialized instance rather than copying their contents. It
	 * does not take mConfigVersion, which doUpgrade sets instead.
	 */
	private void copy(NetworkData source) {
		mDefaultLbsVersion = source.mDefaultLbsVersion;
		mDefaultLbsAddresses = source.mDefaultLbsAddresses;
		mLastFeedbackOperator = source.mLastFeedbackOperator;
		mLastSuccessLbsAddresses = source.mLastSuccessLbsAddresses;
		mResolvedLbsAddresses = source.mResolvedLbsAddresses;

		doUpgrade();
	}

	private void doUpgrade() {
		mConfigVersion = CONFIG_VERSION;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NetworkData ");
		sb.append("mDefaultLbsVersion=").append(mDefaultLbsVersion);
		sb.append(", mDefaultLbsAddresses=").append(mDefaultLbsAddresses == null ? "null" : mDefaultLbsAddresses.size());
		if (mDefaultLbsAddresses != null) {
			sb.append("[");
			for (Map.Entry<Integer, Short> entry : mDefaultLbsAddresses.entrySet()) {
				sb.append(Utils.getIpString(entry.getKey())).append(":").append(entry.getValue()).append(";");
			}
			sb.append("]");
		}
		sb.append(", mLastFeedbackOperator=").append(mLastFeedbackOperator);
		sb.append(", mLastSuccessLbsAddresses=").append(mLastSuccessLbsAddresses == null ? "null" : mLastSuccessLbsAddresses.size());
		if (mLastSuccessLbsAddresses != null) {
			sb.append("[");
			for (Map.Entry<String, InetSocketAddress> entry : mLastSuccessLbsAddresses.entrySet()) {
				sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
			}
			sb.append("]");
		}
		sb.append(", mResolvedLbsAddresses=").append(mResolvedLbsAddresses == null ? "null" : mResolvedLbsAddresses.size());
		if (mResolvedLbsAddresses != null) {
			sb.append("[");
			for (Map.Entry<String, HashMap<String, ArrayList<InetAddress>>> entry: mResolvedLbsAddresses.entrySet()) {
				sb.append(entry.getKey()).append(":");

				HashMap<String, ArrayList<InetAddress>> addrs = entry.getValue();
				if (addrs != null) {
					sb.append("[");
					for (Map.Entry<String, ArrayList<InetAddress>> en : addrs.entrySet()) {
						sb.append(en.getKey()).append(":");

						ArrayList<InetAddress> addresses = en.getValue();
						if (addresses != null) {
							sb.append("[");
							for (InetAddress address : addresses) {
								sb.append(address.getHostAddress()).append(";");
							}
							sb.append("]");
						}
					}
					sb.append("]");
				}
			}
			sb.append("]");
		}

		return sb.toString();
	}

	/**
	 * A missing file leaves the fields at their defaults. A file that fails decryption is deleted.
	 * A stream that fails to deserialize or cast is logged, and the fields stay unchanged.
	 */
	private synchronized void load() {
		ObjectInputStream inStream = null;
		try {
			File file = Utils.getPersistentFile(mContext, FILE_NAME);
			byte[] data = Utils.readFileLocked(file);
			if (data == null) {
				Log.trace("lorlator-svc", "network data file not exist");
				return;
			}

			byte[] decryptedData = SDKCipher.decrypt(mContext, data);
			if (decryptedData == null) {
				Log.e("lorlator-svc", "network data decrypt failed length=" + data.length);
				file.delete();
				return;
			}

			ByteArrayInputStream in = new ByteArrayInputStream(decryptedData);
			inStream = new ObjectInputStream(in);

			NetworkData ret = (NetworkData) inStream.readObject();
			copy(ret);
		} catch (Exception e) {
			Log.e("lorlator-svc", "network data load throws exception", e);
		} finally {
			if (inStream != null) {
				try { inStream.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * Removing any pending task before posting again means repeated changes produce a single
	 * write, 5000 ms after the last change. For example, saves at 0 s and 3 s lead to one write at
	 * 8 s. Callers hold the lock here, but the write itself runs later on the Daemon thread.
	 */
	private void save() {
		Daemon.handler().removeCallbacks(mSaveTask);
		Daemon.handler().postDelayed(mSaveTask, 5000);
	}
}
