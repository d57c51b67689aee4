/*
 * Decode-only key exchange reply holding the encrypted session key; size and marshall throw.
 */
package com.yy.sdk.protocol;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PExchangeKeyRes implements Marshallable {
	
	public byte[] encSessionKey = null; //加密的自建对称加密算法密钥
	
	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer marshall(ByteBuffer _out) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshall(ByteBuffer _in) throws InvalidProtocolData {
		try {
			encSessionKey = IProtoHelper.unMarshallByteArray( _in );
		}
		catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

}
