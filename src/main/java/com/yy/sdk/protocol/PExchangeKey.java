/*
 * Key exchange request holding the RSA public exponent and modulus. size adds up the encoded
 * lengths of both, and unmarshall is not supported.
 */
package com.yy.sdk.protocol;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PExchangeKey implements Marshallable {
	public final static int URI = 0x1104;
	
	public byte[] e;
	public byte[] publicKey;
	public PExchangeKey( byte[] rsa_e, byte[] rsa_n) {
		e = rsa_e;
		publicKey = rsa_n;
	}

	@Override
	public int size() {
		int total = 0;
		total += IProtoHelper.calcMarshallSize(e);
		total += IProtoHelper.calcMarshallSize(publicKey);
		return total;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer _out) {
		// Writes the modulus before the exponent, the reverse of the constructor's argument order.
		IProtoHelper.marshall(_out, publicKey);
		IProtoHelper.marshall(_out, e); 
	    return _out;    
	}

	@Override
	public void unmarshall(ByteBuffer _in) {
		throw new UnsupportedOperationException();
	}
}
