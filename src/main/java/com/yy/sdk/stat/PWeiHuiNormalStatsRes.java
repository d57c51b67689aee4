/*
 * Decodes the server's reply to a normal-stats upload; it only reads, and its seqId is what
 * StatManager matches against the item in flight.
 */
package com.yy.sdk.stat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PWeiHuiNormalStatsRes implements Marshallable {

	public static int URI = 516040;

	int seqId;
	int uri;

	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			uri = in.getInt();
			seqId = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		String result = "uri(" + uri + ")";
		result += "seqId(" + seqId + ")";
		return result;
	}

}
