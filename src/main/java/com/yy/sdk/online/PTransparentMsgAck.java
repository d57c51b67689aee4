/*
 * Acknowledgement carrying only a 32-bit message id; unmarshall turns a short buffer into
 * InvalidProtocolData.
 */
package com.yy.sdk.online;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PTransparentMsgAck implements Marshallable{

	public static final int mUri=0x2ac8;

	public int mMsgId;
	/**
	 * Byte count of the single int field, returned by size().
	 */
	static final int SIZE=4;
	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mMsgId);
		return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
    	try{
    		mMsgId=in.getInt();
    	}catch(BufferUnderflowException e){
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}

}
