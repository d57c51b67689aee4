/*
 * Finds and holds one working link to an LBS server and routes its traffic. doConnect starts
 * ConnectTask, which runs on mHandler as a timed series of steps. Each step opens LbsLink objects
 * in parallel to addresses taken from saved successes, background host lookups, hard-coded lists
 * and a shuffled port pool, and reset() picks one of two step sequences from the network and
 * operator types. The first link reported through onConnected becomes mSelectedLink: its address
 * is saved in NetworkData under the connection magic, the other pending links are closed and the
 * listener gets onLbsLinkConnect(true). If no link is selected before the last step, or the
 * network is unavailable, it gets false. The selected link carries send calls out and returns data
 * through onData, which passes it to handlers registered per URI, while EnsureSender tracks
 * ensureSend requests against arriving responses.
 */
package com.yy.sdk.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.config.NetworkData;
import com.yy.sdk.protocol.DataSource;
import com.yy.sdk.protocol.EnsureSender;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Serves as the DataSource callers send through and as the UriDataHandler that the selected link
 * delivers incoming packets to.
 */
public class LbsLinkManager implements DataSource, UriDataHandler {

    /**
     * Hostnames passed to getLbsAddresses. The lookup listener and getHardCodeAddress(String) both
     * map them onto four slots, so WT shares a slot with CU and LBS shares one with CT.
     */
    private final static String CM_MOBILE_SERVER_ADDR = "lbs-cm.example";
    private final static String CT_MOBILE_SERVER_ADDR = "lbs-ct.example";
    private final static String CU_MOBILE_SERVER_ADDR = "lbs-cu.example";
    private final static String WT_SERVER_ADDR = "lbs-wt.example";
    private final static String LBS_SERVER_ADDR = "lbs.example";
    private final static String HK_SERVER_ADDR = "lbs-hk.example";

    /**
     * Pool that getRandomPort draws from without repeats. It holds boxed Short values so that
     * Arrays.asList yields a List<Short> that addAll can copy into mPorts.
     */
    private final static Short[] LBS_PORT = {14001, 15001, 16001, 120};

    /**
     * System property "host:port": when set, the only LBS address tried, with no host lookup.
     */
    public final static String LBS_ADDRESS_PROPERTY = "yysdk.lbs.address";

    private final Context mContext;
    /**
     * ConnectTask steps, lookup results and the cancel check are all posted here, so they run one
     * at a time on this handler's thread.
     */
    private final Handler mHandler = Daemon.reqHandler();
    private final ILbsLinkListener mLbsLinkListener;
    private final NetworkData mNetworkData;
    /**
     * Monitor for mSelectedLink. toString, send, isConnected and the link callbacks all read or
     * change the selection while holding it.
     */
    private final Object mSelectedLinkSync = new Object();
    /**
     * The one link in use. It is null before any connect, and again after disconnect or after an
     * error on it.
     */
    private LbsLink mSelectedLink = null;
    /**
     * Receives this manager as its DataSource. disconnect(false) resets it, and onData reports
     * each arriving URI to it.
     */
    private final EnsureSender mEnsureSender;
    /**
     * One instance serves every attempt; its attempt counter tells one run apart from the next.
     */
    private final ConnectTask mConnectTask = new ConnectTask();
    /**
     * Callback for getLbsAddresses. It is invoked exactly once per lookup, always on mHandler.
     */
    private static interface GetLbsAddressesListener {
        void onResult(String hostname, ArrayList<InetAddress> addressList, short port);
    }
    /**
     * Maps a URI to its handlers in registration order. Every access locks the map itself.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ArrayList<UriDataHandler>> mUriHandlers
            = new HashMap<Integer, ArrayList<UriDataHandler>>();
    /**
     * Ports not yet handed out in the current round of getRandomPort. It is refilled from LBS_PORT
     * when it runs dry.
     */
    private final ArrayList<Short> mPorts = new ArrayList<Short>();
    private final Random mRandom = new Random(System.currentTimeMillis());

    /**
     * Only stores its collaborators; no connection starts until doConnect is called.
     */
    public LbsLinkManager(Context context, NetworkData data, final ILbsLinkListener lbsLinkListener) {
        mContext = context;
        mNetworkData = data;
        mLbsLinkListener = lbsLinkListener;
        mEnsureSender = new EnsureSender(this);
    }

    @Override
    public String toString() {
        // Describes the selected link, or the text "null" when there is none.
        synchronized (mSelectedLinkSync) {
            return mSelectedLink == null ? "null" : mSelectedLink.toString();
        }
    }

    /**
     * Starts an attempt only when no link is selected and none is in progress. ConnectTask.start
     * checks both again under its own locks, so a link selected between these checks and the start
     * still stops a second attempt.
     */
    public synchronized void doConnect() {
        if (isConnected()) {
            Log.i("lorlator-lbs", "LbsLinkManager.doConnect LBS is already connected");
        } else if (isConnecting()) {
            Log.i("lorlator-lbs", "LbsLinkManager.doConnect LBS is already connecting");
        } else {
            mConnectTask.start();
        }
    }

    public boolean isConnecting() {
        return mConnectTask.isConnecting();
    }

    /**
     * Drops the current link and stops any running attempt. A later doConnect starts a fresh
     * attempt with a new attempt number.
     */
    public synchronized void disconnect(boolean reconnect) {
        Log.i("lorlator-lbs", "LbsLinkManager.disconnect");
        synchronized (mSelectedLinkSync) {
            if (mSelectedLink != null) {
                mSelectedLink.closeLink();
            }
            mSelectedLink = null;
        }
        // Cancelling after the selection is cleared means the posted cancel check sees no selected
        // link. That check reports failure only if the attempt is still marked as connecting.
        mConnectTask.cancel();
        // With reconnect true the EnsureSender is not reset, so whatever it holds carries over to
        // the next connection.
        if (!reconnect) {
            mEnsureSender.reset();
        }
    }

    /**
     * Accepts the first link to connect. Links that connect later find mSelectedLink already set
     * and are ignored here. ConnectTask.onConnected runs while the selection lock is held and may
     * undo the selection if it did not open this link, which is why linkSelected is computed after
     * that call rather than assumed true.
     */
    public void onConnected(LbsLink link) {
        boolean linkSelected = false;
        synchronized (mSelectedLinkSync) {
            if (mSelectedLink == null) {
                mSelectedLink = link;
                mSelectedLink.setUriDataHandler(this);
                mConnectTask.onConnected(link);
                linkSelected = mSelectedLink == link;
            }
        }
        if (linkSelected) {
            Log.trace("lorlator-lbs", "lbs connected " + link);
        }
        Log.i("lorlator-lbs", "LbsLinkManager.onConnected " + link + ", isSelected=" + linkSelected);
    }

    /**
     * Removes the link from both the selection and the pending list, then closes it. The attempt
     * keeps going, so other pending links and later steps can still succeed. An error on an
     * already selected link clears it without telling the listener.
     */
    public void onError(LbsLink link, int error) {
        synchronized (mSelectedLinkSync) {
            if (mSelectedLink == link) {
                mSelectedLink = null;
            }
        }
        link.closeLink();
        mConnectTask.onError(link);
        Log.i("lorlator-lbs", "LbsLinkManager.onError " + link);
    }

    @Override
    public boolean isConnected() {
        // When send calls this, it re-enters the monitor send already holds, which Java allows.
        synchronized (mSelectedLinkSync) {
            return mSelectedLink != null;
        }
    }

    @Override
    public void send(ByteBuffer data) {
        synchronized (mSelectedLinkSync) {
            if (!isConnected()) {
                Log.e("lorlator-lbs", "LbsLinkManager.send LBS is not connected yet");
            } else {
                mSelectedLink.sendData(data);
            }
        }
    }

    @Override
    public void ensureSend(ByteBuffer data, int resUri) {
        // Delegates to EnsureSender, which uses this manager as its DataSource and learns about
        // replies through onData.
        mEnsureSender.send(data, resUri);
    }

    @Override
    public void ensureSend(ByteBuffer data, int resUri, int seq) {
        mEnsureSender.send(data, resUri, seq);
    }

    @Override
    public void removeSend(int resUri, int seq) {
        // Tells EnsureSender that the reply for this URI and sequence needs no further tracking.
        mEnsureSender.onRes(resUri, seq);
    }

    @Override
    public void regUriHandler(int uri, UriDataHandler h) {
        synchronized (mUriHandlers) {
            ArrayList<UriDataHandler> list = mUriHandlers.get(uri);
            if (list == null) {
                list = new ArrayList<UriDataHandler>();
                mUriHandlers.put(uri, list);
            }
            if (!list.contains(h)) {
                list.add(h);
            }
        }
    }

    @Override
    public void unregUriHandler(int uri, UriDataHandler h) {
        synchronized (mUriHandlers) {
            ArrayList<UriDataHandler> list = mUriHandlers.get(uri);
            if (list != null && list.contains(h)) {
                list.remove(h);
            }
        }
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean header) {
        Log.v("lorlator-lbs", "LbsLinkManager.onData uri: " + uri + ", len:" + data.limit());
        // EnsureSender is told that a reply for this URI arrived before any handler runs.
        mEnsureSender.onRes(uri);
        ArrayList<UriDataHandler> list;
        synchronized (mUriHandlers) {
            list = mUriHandlers.get(uri);
        }
        if (list == null) {
            Log.e("lorlator-lbs", "LbsLinkManager.onData no handler for uri: " + uri);
        } else {
            // Dispatch runs over a copy, so handlers can register or unregister during the loop
            // without disturbing the iteration.
            ArrayList<UriDataHandler> t = new ArrayList<UriDataHandler>();
            synchronized (mUriHandlers) {
                t.addAll(list);
            }
            for (UriDataHandler h : t) {
                boolean registered;
                // The live list is checked again, so a handler removed by an earlier handler in
                // this same dispatch is skipped.
                synchronized (mUriHandlers) {
                    registered = list.contains(h);
                }
                // Rewinding before each call means every handler starts reading at position 0,
                // however far the previous handler advanced.
                if (registered) {
                    ((Buffer) data).rewind();
                    h.onData(uri, data, header);
                }
            }
        }
    }

    private int getLastFeedbackOperator() {
        return mNetworkData.getLastFeedbackOperator();
    }

    /**
     * Hands out the four ports in a random order without repeats, then starts a new round. For
     * example, the first four calls return each of the four ports once; the fifth call finds the
     * pool empty, refills it and draws from all four again.
     */
    private short getRandomPort() {
        synchronized (mPorts) {
            if (mPorts.size() == 0) {
                mPorts.addAll(Arrays.asList(LBS_PORT));
            }
            // nextInt gives an int, so this is remove(int index), which returns the removed Short
            // rather than doing remove(Object).
            return mPorts.remove(mRandom.nextInt(mPorts.size()));
        }
    }

    /**
     * Saved addresses are kept per connection magic, so each network and operator combination
     * remembers its own last success.
     */
    private InetSocketAddress getLastSuccessLbsAddress(String magic) {
        return mNetworkData.getLastSuccessLbsAddress(magic);
    }

    private void saveSuccessLbsAddress(String magic, InetSocketAddress address) {
        mNetworkData.saveSuccessLbsAddress(magic, address);
    }

    /**
     * Reuses the port of the last working address for this magic. With none saved, it draws from
     * the pool, which uses up one port of the current round.
     */
    private short getLastSuccessPort(String magic) {
        InetSocketAddress address = getLastSuccessLbsAddress(magic);
        return address != null ? (short) address.getPort() : getRandomPort();
    }

    /**
     * Bounds-checked index into getHardCodeAddresses. For example, a configured list of two
     * entries gives null for type 3, and a negative type also gives null. The whole list is
     * rebuilt on each call, drawing pool ports that are then discarded.
     */
    private InetAddress getHardCodeAddress(int operatorType) {
        ArrayList<InetSocketAddress> hardcodeAddresses = getHardCodeAddresses();
        return (0 <= operatorType && hardcodeAddresses.size() > operatorType) ?
                hardcodeAddresses.get(operatorType).getAddress() : null;
    }

    /**
     * Fallback server list used when lookups give nothing.
     */
    private ArrayList<InetSocketAddress> getHardCodeAddresses() {
        ArrayList<InetSocketAddress> addressList = null;

        // A configured list wins only when its version is positive and it has at least one entry;
        // otherwise the five built-in addresses below are used.
        if (0 < mNetworkData.getDefaultLbsVersion()) {
            addressList = mNetworkData.getDefaultLbsAddresses();
            if (addressList != null && 0 < addressList.size()) {
                return addressList;
            }
        }

        // Five addresses share four pool ports. Starting from a full pool, the first four get
        // distinct ports and the fifth call refills the pool. getByName parses IP literals without
        // a lookup; if one call throws, the entries added so far are returned.
        addressList = new ArrayList<InetSocketAddress>();
        try {
            addressList.add(new InetSocketAddress(InetAddress.getByName("203.0.113.1"), getRandomPort()));
            addressList.add(new InetSocketAddress(InetAddress.getByName("203.0.113.2"), getRandomPort()));
            addressList.add(new InetSocketAddress(InetAddress.getByName("203.0.113.3"), getRandomPort()));
            addressList.add(new InetSocketAddress(InetAddress.getByName("203.0.113.4"), getRandomPort()));
            addressList.add(new InetSocketAddress(InetAddress.getByName("203.0.113.5"), getRandomPort()));
        } catch(UnknownHostException e) {
            e.printStackTrace();
        }
        return addressList;
    }

    /*
     *  Index into the hard-coded address list:
     *  0: CM host (also the default)
     *  1: CU and WT hosts
     *  2: CT and LBS hosts
     *  3: HK host
     */
    private InetAddress getHardCodeAddress(String hostName) {
        // A hostname outside the constants keeps slot 0.
        int operatorType = 0;
        if (CM_MOBILE_SERVER_ADDR.equals(hostName))
            operatorType = 0;
        else if (CU_MOBILE_SERVER_ADDR.equals(hostName) || WT_SERVER_ADDR.equals(hostName))
            operatorType = 1;
        else if (CT_MOBILE_SERVER_ADDR.equals(hostName) || LBS_SERVER_ADDR.equals(hostName))
            operatorType = 2;
        else if (HK_SERVER_ADDR.equals(hostName))
            operatorType = 3;

        return getHardCodeAddress(operatorType);
    }

    /**
     * Resolves hostName on a new thread and reports exactly one list to listener through mHandler,
     * passing port through unchanged. A saved list of two or more addresses is reported at once,
     * and the fresh lookup then only refreshes the store. Otherwise the fresh result is reported
     * when the lookup ends.
     */
    private void getLbsAddresses(final String magic, final String hostName,
                                 final GetLbsAddressesListener listener, final short port) {
        (new Thread(){
            public void run() {
                Log.i("lorlator-lbs", "LbsLinkManager.getLbsAddresses hostname=" + hostName);
                final ArrayList<InetAddress> savedAddrList;
                int hasSavedAddrSize = 0;

                // The store is keyed by both the connection magic and the hostname.
                savedAddrList = mNetworkData.getResolvedAddresses(magic, hostName);
                if(savedAddrList != null)
                    hasSavedAddrSize = savedAddrList.size();

                // Only a saved list with more than one address answers right away; with zero or
                // one saved, the caller waits for the fresh lookup.
                if(hasSavedAddrSize > 1) {
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResult(hostName, savedAddrList, port);
                                }
                            }
                    );
                }
                final ArrayList<InetAddress> addrList = new ArrayList<InetAddress>();
                InetAddress[] addrArray = null;
                try {
                    addrArray = InetAddress.getAllByName(hostName);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if(addrArray != null) {
                    addrList.addAll(Arrays.asList(addrArray));
                }
                // Zero or one resolved address gets the hard-coded address for the host's slot
                // appended. For example, a lookup returning one address yields a two-entry list
                // when the slot has an address.
                if(addrList.size() <= 1) {
                    InetAddress hardcodeAddr = getHardCodeAddress(hostName);
                    if(hardcodeAddr != null)
                        addrList.add(hardcodeAddr);
                }
                // Reported only when the saved list was not. The two conditions cover every size,
                // so the listener is called exactly once.
                if(hasSavedAddrSize <= 1) {
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResult(hostName, addrList, port);
                                }
                            }
                    );
                }
                // The saved list includes any hard-coded address appended above. For example, one
                // resolved address plus one hard-coded address is saved as two, so the next call
                // for this magic and host answers from the store at once.
                if(addrArray != null) {
                    mNetworkData.saveResolvedAddresses(magic, hostName, addrList);
                }
            }
        }).start();
    }

    /**
     * One connection attempt as a state machine. run() is re-posted on mHandler once per step;
     * lookup results and link callbacks add to or remove from mConnectingLinks; onConnected,
     * cancel or the last step ends the attempt through exit().
     */
    private class ConnectTask implements Runnable
    {
        /**
         * True from start until exit. Cancel, the lookup listener and the failure paths check it,
         * so each attempt reports its result at most once.
         */
        private boolean mIsConnecting = false;
        /**
         * Incremented by each start. A posted cancel compares its saved copy against this, so it
         * cannot end a later attempt.
         */
        private int mAttempt = 0;
        /**
         * Key under which this attempt reads and saves successful and resolved addresses in
         * NetworkData.
         */
        private String mConnectionMagic;
        private int mNetworkType;
        private int mOperatorType;
        /**
         * Index of the next step run() will take.
         */
        private int mConnectStep = 0;
        /**
         * Delay unit passed to postDelayed, so it is in milliseconds. Each step sequence waits ten
         * of these units in total before failing.
         */
        private int mBaseTime;
        private long mConnectionStartTime = 0;
        private long mConnectionFinishTime = 0;
        /**
         * Links opened but not yet reported connected. exit closes whatever is still here.
         */
        private final ArrayList<LbsLink> mConnectingLinks = new ArrayList<LbsLink>();
        /**
         * Text of the first address opened from a lookup result in this attempt; reset() clears
         * it.
         */
        private String mAlertAddress;
        /**
         * Filled by the lookup listener, one per hostname slot. Each stays null until a lookup for
         * that slot reports in this attempt.
         */
        private ArrayList<InetAddress> mAddressesCM = null;
        private ArrayList<InetAddress> mAddressesCU = null;
        private ArrayList<InetAddress> mAddressesCT = null;
        private ArrayList<InetAddress> mAddressesHK = null;

        /**
         * Re-reads the network and operator types for each attempt, so a changed network can pick
         * the other step sequence and a different magic. It also clears the address lists, so one
         * attempt does not reuse the previous attempt's lookups.
         */
        private void reset() {
            mConnectStep = 0;
            mConnectionStartTime = SystemClock.elapsedRealtime();
            mConnectionFinishTime = 0;
            mNetworkType = Utils.getMyNetworkType(mContext);
            mOperatorType = Utils.getSimOperatorType(mContext);
            mBaseTime = Utils.getConnectionBaseTime(mNetworkType);
            mConnectionMagic = Utils.getConnectionMagic(mContext, mNetworkType, mOperatorType);
            mAlertAddress = null;
            mAddressesCM = null;
            mAddressesCU = null;
            mAddressesCT = null;
            mAddressesHK = null;
        }

        public void start() {
            // Locks are taken in the same order as onConnected takes them, selection monitor first
            // and then this task.
            synchronized (mSelectedLinkSync) {
                synchronized (this) {
                    if (!mIsConnecting && !LbsLinkManager.this.isConnected()) {
                        mIsConnecting = true;
                        mAttempt++;
                        reset();
                        // The first step runs on mHandler, not on the caller's thread.
                        mHandler.post(this);
                    }
                }
            }
        }

        /**
         * Stops the attempt asynchronously.
         */
        public synchronized void cancel() {
            // Removes only the pending run() steps. Lookups already in flight still report, but
            // their listener does nothing once exit has cleared mIsConnecting.
            mHandler.removeCallbacks(this);
            final int attempt = mAttempt;
            // The check runs later on mHandler. The attempt number saved above keeps it from
            // ending an attempt started after this cancel.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (ConnectTask.this) {
                        if (attempt != mAttempt) {
                            return;
                        }
                        if (isConnecting()) {
                            reportResult(false);
                            Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask exit by canceled");
                        }
                        exit();
                    }
                }
            });
        }

        /**
         * Only a link this attempt opened counts; an unknown link is removed from the selection
         * instead. Removing the link from mConnectingLinks before exit() keeps exit from closing
         * the link that was just selected.
         */
        public synchronized void onConnected(LbsLink link) {
            synchronized (mConnectingLinks) {
                if (!mConnectingLinks.remove(link)) {
                    Log.e("lorlator-lbs", "LbsLinkManager.ConnectTask status error");
                    synchronized (mSelectedLinkSync) {
                        if (mSelectedLink == link) {
                            mSelectedLink = null;
                        }
                    }
                    return;
                }
            }
            InetSocketAddress address = link.getSocketAddress();
            // The next attempt with the same magic retries this address first, and uses its port
            // for its first lookups.
            saveSuccessLbsAddress(mConnectionMagic, address);
            // No further steps run once a link is selected.
            mHandler.removeCallbacks(this);
            if (isConnecting()) {
                reportResult(true);
            }
            exit();
            Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask exit by connected");
        }

        /**
         * Only forgets the link; the attempt keeps running its remaining steps.
         */
        public void onError(LbsLink link) {
            synchronized (mConnectingLinks) {
                mConnectingLinks.remove(link);
            }
        }

        public synchronized boolean isConnecting() {
            return mIsConnecting;
        }

        /**
         * Time in milliseconds from reset() to reportResult. For example, a start at 1000 and a
         * finish at 3500 give 2500. Before any report, the finish time is 0, so the result is
         * negative.
         */
        public long getConnectionUseTime() {
            return mConnectionFinishTime - mConnectionStartTime;
        }

        /**
         * Takes one step per call: each branch does its work, advances mConnectStep and re-posts
         * itself, until the final step reports failure. All three sequences wait ten mBaseTime
         * units in total before failing. The wifi steps wait 1,1,1,1,6 units, the mobile steps
         * 1,1,1,1,1,1,4, and the property path 10. With mBaseTime 1000, that is 10 seconds.
         */
        @Override
        public void run() {
            // Checked at every step, so losing the network ends the attempt at the next step.
            if (!Utils.isNetworkAvailable(mContext)) {
                synchronized (this) {
                    if (isConnecting()) {
                        reportResult(false);
                    }
                    exit();
                }
                Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask exit by network unavailable");
            } else if (System.getProperty(LBS_ADDRESS_PROPERTY) != null) {
                // The post-increment means the first call sees 0 and opens the one link, and any
                // later call fails the attempt.
                if (mConnectStep++ == 0) {
                    // Expects the form host:port. InetSocketAddress resolves the host part itself.
                    String[] address = System.getProperty(LBS_ADDRESS_PROPERTY).split(":");
                    LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                    if (link.openLink(new InetSocketAddress(address[0], Integer.parseInt(address[1])))) {
                        synchronized (mConnectingLinks) {
                            mConnectingLinks.add(link);
                        }
                    }
                    // Waits the same ten units the other sequences use in total.
                    mHandler.postDelayed(this, mBaseTime * 10);
                } else {
                    synchronized (this) {
                        if (isConnecting()) {
                            reportResult(false);
                        }
                        exit();
                    }
                }
            } else if (mNetworkType == 1 || mOperatorType == 0){
                if (mConnectStep == 0) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkWifiStep0");
                    checkWifiStep0();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 1) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkWifiStep1");
                    checkWifiStep1();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 2) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkWifiStep2");
                    checkWifiStep2();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 3) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkWifiStep3");
                    checkWifiStep3();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 4) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkWifiStep4");
                    checkWifiStep4();
                    mConnectStep++;
                    // Six units here, so the failure step runs ten units after step 0.
                    mHandler.postDelayed(this, mBaseTime * 6);
                } else {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkWifiStep5");
                    synchronized (this) {
                        if (isConnecting()) {
                            reportResult(false);
                        }
                        exit();
                    }
                }
            } else {
                // The checkMobile sequence runs seven steps, each waiting one unit except the
                // last, before failing.
                if (mConnectStep == 0) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep0");
                    checkMobileStep0();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 1) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep1");
                    checkMobileStep1();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 2) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep2");
                    checkMobileStep2();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 3) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep3");
                    checkMobileStep3();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 4) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep4");
                    checkMobileStep4();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 5) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep5");
                    checkMobileStep5();
                    mConnectStep++;
                    mHandler.postDelayed(this, mBaseTime);
                } else if (mConnectStep == 6) {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep6");
                    checkMobileStep6();
                    mConnectStep++;
                    // Four units here, so the failure step runs ten units after step 0.
                    mHandler.postDelayed(this, mBaseTime * 4);
                } else {
                    Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask checkMobileStep7");
                    synchronized (this) {
                        if (isConnecting()) {
                            reportResult(false);
                        }
                        exit();
                    }
                }
            }
        }

        /**
         * Marks the attempt over and closes every link still pending. Every caller holds this
         * task's monitor, the same lock isConnecting reads under.
         */
        private void exit() {
            mIsConnecting = false;
            synchronized (mConnectingLinks) {
                for (LbsLink link : mConnectingLinks) {
                    if (link != null) {
                        link.closeLink();
                    }
                }
                mConnectingLinks.clear();
            }
        }

        /**
         * Stamps the finish time before notifying, so the logged use time covers the whole
         * attempt. Callers check isConnecting first, so this runs at most once per attempt.
         */
        private void reportResult(boolean succ) {
            mConnectionFinishTime = SystemClock.elapsedRealtime();
            mLbsLinkListener.onLbsLinkConnect(succ);
            Log.i("lorlator-lbs", "LbsLinkManager.ConnectTask result: " + succ + " useTime: " + getConnectionUseTime());
        }

        /**
         * Looks up the operator's own host using the last working port. Operator types other than
         * 1 to 3 start no lookup. The result opens a link from the listener and fills the address
         * list that steps 2 and 3 read.
         */
        private void checkMobileStep0() {
            if (mOperatorType == 1) {
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CM_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getLastSuccessPort(mConnectionMagic));
            } else if (mOperatorType == 2) {
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CU_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getLastSuccessPort(mConnectionMagic));
            } else if (mOperatorType == 3) {
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CT_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getLastSuccessPort(mConnectionMagic));
            }
        }

        /**
         * Retries the last working address for this magic with its saved port. Nothing is opened
         * when none is saved.
         */
        private void checkMobileStep1() {
            InetSocketAddress address = LbsLinkManager.this.getLastSuccessLbsAddress(mConnectionMagic);
            if (address != null) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Tries the operator's host again on a fresh pool port, using the step 0 lookup if it has
         * answered and the hard-coded slot otherwise.
         */
        private void checkMobileStep2() {
            ArrayList<InetSocketAddress> linkAddresses = new ArrayList<InetSocketAddress>();
            if (mOperatorType == 1) {
                if (mAddressesCM != null) {
                    linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCM),
                            LbsLinkManager.this.getRandomPort()));
                } else {
                    linkAddresses.add(new InetSocketAddress(getHardCodeAddress(CM_MOBILE_SERVER_ADDR),
                            LbsLinkManager.this.getRandomPort()));
                }
            } else if (mOperatorType == 2) {
                if (mAddressesCU != null) {
                    linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCU),
                            LbsLinkManager.this.getRandomPort()));
                } else {
                    linkAddresses.add(new InetSocketAddress(getHardCodeAddress(CU_MOBILE_SERVER_ADDR),
                            LbsLinkManager.this.getRandomPort()));
                }
            } else if (mOperatorType == 3) {
                if (mAddressesCT != null) {
                    linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCT),
                            LbsLinkManager.this.getRandomPort()));
                } else {
                    linkAddresses.add(new InetSocketAddress(getHardCodeAddress(CT_MOBILE_SERVER_ADDR),
                            LbsLinkManager.this.getRandomPort()));
                }
            }
            for (InetSocketAddress address : linkAddresses) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Starts the HK lookup for step 4 and tries the operator's host on port 80.
         */
        private void checkMobileStep3() {
            LbsLinkManager.this.getLbsAddresses(mConnectionMagic, HK_SERVER_ADDR,
                    mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
            ArrayList<InetSocketAddress> linkAddresses = new ArrayList<InetSocketAddress>();
            if (mOperatorType == 1) {
                if (mAddressesCM != null) {
                    linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCM), 80));
                } else {
                    linkAddresses.add(new InetSocketAddress(getHardCodeAddress(CM_MOBILE_SERVER_ADDR), 80));
                }
            } else if (mOperatorType == 2) {
                if (mAddressesCU != null) {
                    linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCU), 80));
                } else {
                    linkAddresses.add(new InetSocketAddress(getHardCodeAddress(CU_MOBILE_SERVER_ADDR), 80));
                }
            } else if (mOperatorType == 3) {
                if (mAddressesCT != null) {
                    linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCT), 80));
                } else {
                    linkAddresses.add(new InetSocketAddress(getHardCodeAddress(CT_MOBILE_SERVER_ADDR), 80));
                }
            }
            for (InetSocketAddress address : linkAddresses) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Looks up the two operator hosts not tried yet, each with its own pool port; their links
         * open when the results arrive. The HK address on port 80 comes from the step 3 lookup if
         * it has answered, otherwise from the hard-coded slot.
         */
        private void checkMobileStep4() {
            if (mOperatorType == 1) {
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CU_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CT_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
            } else if (mOperatorType == 2) {
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CM_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CT_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
            } else if (mOperatorType == 3) {
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CM_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
                LbsLinkManager.this.getLbsAddresses(mConnectionMagic, CU_MOBILE_SERVER_ADDR,
                        mGetLbsAddressesListener, LbsLinkManager.this.getRandomPort());
            }
            InetSocketAddress address;
            if (mAddressesHK != null) {
                address = new InetSocketAddress(Utils.getOneRandomAddress(mAddressesHK), 80);
            } else {
                address = new InetSocketAddress(getHardCodeAddress(HK_SERVER_ADDR), 80);
            }
            LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
            if (link.openLink(address)) {
                synchronized (mConnectingLinks) {
                    mConnectingLinks.add(link);
                }
            }
        }

        /**
         * Opens a link to every hard-coded address, each with the port it was built with.
         */
        private void checkMobileStep5() {
            ArrayList<InetSocketAddress> addressList = getHardCodeAddresses();
            for (InetSocketAddress address : addressList) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Opens one random address from each resolved operator list on fresh pool ports. Lists
         * whose lookup has not answered are still null and are skipped.
         */
        private void checkMobileStep6() {
            ArrayList<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
            if (mAddressesCM != null) {
                addressList.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCM),
                        LbsLinkManager.this.getRandomPort()));
            }
            if (mAddressesCU != null) {
                addressList.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCU),
                        LbsLinkManager.this.getRandomPort()));
            }
            if (mAddressesCT != null) {
                addressList.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCT),
                        LbsLinkManager.this.getRandomPort()));
            }
            for (InetSocketAddress address : addressList) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Starts three lookups. Through the listener's mapping, LBS fills mAddressesCT, WT fills
         * mAddressesCU and HK fills mAddressesHK, which is why the later checkWifi steps read
         * those three lists. With no saved address, each getLastSuccessPort call draws a separate
         * pool port.
         */
        private void checkWifiStep0() {
            LbsLinkManager.this.getLbsAddresses(mConnectionMagic, LBS_SERVER_ADDR,
                    mGetLbsAddressesListener, LbsLinkManager.this.getLastSuccessPort(mConnectionMagic));
            LbsLinkManager.this.getLbsAddresses(mConnectionMagic, WT_SERVER_ADDR,
                    mGetLbsAddressesListener, LbsLinkManager.this.getLastSuccessPort(mConnectionMagic));
            LbsLinkManager.this.getLbsAddresses(mConnectionMagic, HK_SERVER_ADDR,
                    mGetLbsAddressesListener, LbsLinkManager.this.getLastSuccessPort(mConnectionMagic));
        }

        /**
         * Opens links to the resolved lists on fresh pool ports, plus the last working address for
         * this magic. Lists whose lookup has not answered are skipped.
         */
        private void checkWifiStep1() {
            ArrayList<InetSocketAddress> linkAddresses = new ArrayList<InetSocketAddress>();
            if (mAddressesCT != null) {
                linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCT),
                        LbsLinkManager.this.getRandomPort()));
            }
            if (mAddressesCU != null) {
                linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCU),
                        LbsLinkManager.this.getRandomPort()));
            }
            if (mAddressesHK != null) {
                linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesHK),
                        LbsLinkManager.this.getRandomPort()));
            }
            InetSocketAddress address = LbsLinkManager.this.getLastSuccessLbsAddress(mConnectionMagic);
            if (address != null)
                linkAddresses.add(address);
            for (InetSocketAddress addr : linkAddresses) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(addr)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Tries the same resolved lists on port 80.
         */
        private void checkWifiStep2() {
            ArrayList<InetSocketAddress> linkAddresses = new ArrayList<InetSocketAddress>();
            if (mAddressesCT != null) {
                linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCT), 80));
            }
            if (mAddressesCU != null) {
                linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCU), 80));
            }
            if (mAddressesHK != null) {
                linkAddresses.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesHK), 80));
            }
            for (InetSocketAddress address : linkAddresses) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Opens a link to every hard-coded address.
         */
        private void checkWifiStep3() {
            ArrayList<InetSocketAddress> addressList = getHardCodeAddresses();
            for (InetSocketAddress address : addressList) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Tries the resolved lists again with newly drawn pool ports, which differ from step 1's
         * where the pool round allows.
         */
        private void checkWifiStep4() {
            ArrayList<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
            if (mAddressesCT != null) {
                addressList.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCT),
                        LbsLinkManager.this.getRandomPort()));
            }
            if (mAddressesCU != null) {
                addressList.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesCU),
                        LbsLinkManager.this.getRandomPort()));
            }
            if (mAddressesHK != null) {
                addressList.add(new InetSocketAddress(Utils.getOneRandomAddress(mAddressesHK),
                        LbsLinkManager.this.getRandomPort()));
            }
            for (InetSocketAddress address : addressList) {
                LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                if (link.openLink(address)) {
                    synchronized (mConnectingLinks) {
                        mConnectingLinks.add(link);
                    }
                }
            }
        }

        /**
         * Ignores results once the attempt has ended. Otherwise it stores the list in the slot
         * getHardCodeAddress(String) uses for that host, so later steps can reuse it, and opens
         * one link at once to a random address on the port chosen when the lookup began.
         */
        private GetLbsAddressesListener mGetLbsAddressesListener = new GetLbsAddressesListener() {

            @Override
            public void onResult(String hostName, ArrayList<InetAddress> addressList,
                                 short port) {
                if (ConnectTask.this.isConnecting()) {
                    if (CM_MOBILE_SERVER_ADDR.equals(hostName)) {
                        mAddressesCM = addressList;
                    } else if (CU_MOBILE_SERVER_ADDR.equals(hostName)
                            || WT_SERVER_ADDR.equals(hostName)) {
                        mAddressesCU = addressList;
                    } else if (CT_MOBILE_SERVER_ADDR.equals(hostName)
                            || LBS_SERVER_ADDR.equals(hostName)) {
                        mAddressesCT = addressList;
                    } else if (HK_SERVER_ADDR.equals(hostName)) {
                        mAddressesHK = addressList;
                    }
                    InetAddress address = Utils.getOneRandomAddress(addressList);
                    InetSocketAddress linkAddress = new InetSocketAddress(address, port);
                    LbsLink link = new LbsLink(mContext, LbsLinkManager.this);
                    if (link.openLink(linkAddress)) {
                        synchronized (mConnectingLinks) {
                            mConnectingLinks.add(link);
                        }
                    }
                    if (mAlertAddress == null) {
                        mAlertAddress = linkAddress.toString();
                    }
                }
            }
        };
    }

    /**
     * Same text as toString; reports the selected link's address, or "null" when no link is
     * selected.
     */
    String getConnectedLinkAddress() {
        synchronized (mSelectedLinkSync) {
            return mSelectedLink == null ? "null" : mSelectedLink.toString();
        }
    }
}
