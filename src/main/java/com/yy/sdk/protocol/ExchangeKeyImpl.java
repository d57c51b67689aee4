/*
 * Client side of a key exchange. getRC4Key builds an exchange request that carries the public half
 * of an RSA key pair. readRC4Key checks the reply, decrypts its session key with the matching
 * private key and installs that key into the RC4 cipher that encrypt and decrypt use. readRC4Key
 * uses the rsa field, so getRC4Key must have succeeded first.
 */
package com.yy.sdk.protocol;

import com.yy.sdk.network.IExchangeKeyHandler;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.RC4Crypt;

import java.nio.ByteBuffer;

public class ExchangeKeyImpl implements IExchangeKeyHandler {
	
	private final RC4Crypt mCrypt = new RC4Crypt();
	private ProtoRSA rsa = null;

	@Override
	public ByteBuffer getRC4Key() {
		Log.i("lorlator-network", "Exchange key with server");
		// Up to five attempts; ProtoRSA.generate returns its shared instance once one exists, so
		// the loop repeats only after a failure.
		for (int i=0; i<5; ++i) {
			try {
				rsa = ProtoRSA.generate();
			} catch (Exception e) {
				Log.w("lorlator-network", "ProtoRSA.generate fail", e);
			}
			if (rsa != null)
				break;
		}
		ByteBuffer buff = null;
		if (rsa == null) {
			Log.e("lorlator-network", "ProtoRSA.generate fail finally");
			// Returns null when all five attempts fail.
			return buff;
		}
		// BigInteger.toByteArray gives big-endian two's-complement bytes, which can begin with an
		// extra zero sign byte.
		byte[] rsa_e = rsa.getPublicKey().getPublicExponent().toByteArray();
		byte[] rsa_n = rsa.getPublicKey().getModulus().toByteArray();
		PExchangeKey pExchangeKey = new PExchangeKey(rsa_e, rsa_n);
		buff = IProtoHelper.protoToByteBuffer(PExchangeKey.URI, pExchangeKey);
		return buff;
	}

	@Override
	public boolean readRC4Key(ByteBuffer data) {
		// The reply must carry URI 0x1504, and the length in its header must equal the buffer
		// limit, so the buffer holds exactly one whole message.
		if (IProtoHelper.peekUri( data ) != 0x1504  || IProtoHelper.peekLength( data ) != data.limit()) {
			Log.e("lorlator-network", "rc4key from media server is not valid");
		    return false;
		}
		PExchangeKeyRes res = new PExchangeKeyRes();
		IProtoHelper.skipHeader(data);
		try {
			res.unmarshall(data);
		}
		catch (InvalidProtocolData e) {
			Log.w("lorlator-network", "unmarshal exchange key res failed", e);
			return false;
		}
		// An empty encrypted key is rejected just like one that fails to decrypt.
		if (res.encSessionKey.length > 0) {
			byte[] rc4key = rsa.decryptData(res.encSessionKey);
			if (rc4key != null) {
				mCrypt.setKey(rc4key);
				Log.i("lorlator-network", "Exchange key Succeed");
			} else {
				Log.e("lorlator-network", "rc4key from media server is not valid");
				return false;
			}
		} else {
			Log.e("lorlator-network", "rc4key from media server is not valid");
			return false;
		}
		return true;
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer data) {
		return (mCrypt != null ? mCrypt.encrypt(data) : data);
	}

	@Override
	public boolean decrypt(ByteBuffer data) {
		return (mCrypt != null ? mCrypt.decrypt(data) : false);
	}

}
