/*
 * Serializes a message holding a sender uid, a message id and a text body as two ints, then a
 * 16-bit byte length, then the text's bytes. unmarshall reads the same layout back and reports any
 * buffer underflow as InvalidProtocolData.
 */
package com.yy.sdk.online;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PTransparentMsg implements Marshallable{
	public static final int mUri=0x29c8;
	public int mSrcUid;
	public int mMsgId;
    public String mTransparentMsg;
    @Override
    public String toString(){
        String result="mSrcUid:"+mSrcUid;
        return result;
    }

	@Override
	public int size() {
		return 8+IProtoHelper.calcMarshallSize(mTransparentMsg);
	}
	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSrcUid);
		out.putInt(mMsgId);
		// A null or empty text is written as a zero length with no bytes after it.
		if(mTransparentMsg!=null && mTransparentMsg.length()>0){
	    	out.putShort((short)mTransparentMsg.getBytes().length);
	    	out.put((mTransparentMsg.getBytes()));
	    }else{
	    	out.putShort((short)0);
	    }		
		return out;
	}
	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try{
			mSrcUid=in.getInt();
			mMsgId=in.getInt();
			byte[] transparentMsg=null;
	        // Masking reads the length as unsigned, so a stored 0x8000 means 32768 bytes, not a
	        // negative count.
	        int len=in.getShort()&0xFFFF;
	        if(len>in.remaining()){
	        	throw new BufferUnderflowException();
	        }
	        transparentMsg=new byte[len];
	        in.get(transparentMsg);
	        mTransparentMsg=new String(transparentMsg);
		}catch(BufferUnderflowException e){
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}
}
