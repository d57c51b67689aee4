/*
 * Keeps one process-wide pool of three raw frame buffers that a decoder and a display share
 * through a CodecBufferManager. A decoder takes an empty buffer sized for its frame, fills it and
 * hands it back with width, height and fingerprint; the display side then takes the filled buffer
 * and returns it for reuse once drawn.
 */
package com.lorlator.mobile.videosdk;

import com.lorlator.mobile.video.codec.CodecBufferManager;

import java.nio.ByteBuffer;

//
// Raw video buffering
// FIXME: remove the singleton pattern, make it available from Global.
//
//
public class RawVideoMemory {
	// NOTE: release memory at release time.
	private static final int BUF_COUNT = 3;

	private static final RawVideoMemory gBuffer =  new RawVideoMemory();
	
	private CodecBufferManager codecBufMgr = null;
	
	private RawVideoMemory() {
		this.codecBufMgr = new CodecBufferManager();
		this.codecBufMgr.enableDebug(false);
	}
	
	public synchronized ByteBuffer getBufferForDecoding(int neededBufSize) {
		// Changing the requested size reinitializes the pool with BUF_COUNT buffers of the new
		// size.
		if (this.codecBufMgr.getBufferSize() != neededBufSize) {
			// re-initialize the buffers whenever the requested size changes
			this.codecBufMgr.initBuffers(BUF_COUNT, neededBufSize);
		}
		CodecBufferManager.CodecBuffer codecBuf = this.codecBufMgr.forceGetEmptyBuffer();
		return codecBuf == null ? null : codecBuf.byteBuffer();
	}
	
	public synchronized void putBufferForDisplaying(ByteBuffer byteBuffer, int videoWidth, int videoHeight, int fingerprint) {
		// The owning CodecBuffer is found through the ByteBuffer's backing array; when no owner
		// matches, the frame is dropped without being queued.
		CodecBufferManager.CodecBuffer codecBuf = this.codecBufMgr.getOwner(byteBuffer.array());
		if (codecBuf != null) {
			codecBuf.width = videoWidth;
			codecBuf.height = videoHeight;
			codecBuf.fingerprint = fingerprint;
			this.codecBufMgr.putDirtyBuffer(codecBuf);
		}
	}
	
	public CodecBufferManager.CodecBuffer getBufferForDisplaying() {
		CodecBufferManager.CodecBuffer codecBuf = this.codecBufMgr.getDirtyBuffer();
		return codecBuf;
	}

	public synchronized void putBufferForDecoding(CodecBufferManager.CodecBuffer codecBuf) {
		this.codecBufMgr.putEmptyBuffer(codecBuf);
	}
	
	public static RawVideoMemory inst() {
		return gBuffer;
	}

	public void release() {
		this.codecBufMgr.releaseBuffers();
	}
};
