/*
 * Stand-in for a second user of the service (test scope): registered and online on the stand-in
 * server from its start, so that one app has someone to see online and to call.
 */
package com.yy.sdk.standin;

import com.yy.sdk.proto.Marshallable;

class StandInPeer implements StandInServer.Endpoint {
    private final StandInServer mServer;
    final StandInServer.Account mAccount;

    StandInPeer(StandInServer server, StandInServer.Account account) {
        mServer = server;
        mAccount = account;
    }

    @Override
    public void deliver(int uri, Marshallable msg) {
    }
}
