package com.lorlator.mobile.video.codec;

import com.lorlator.mobile.util.Log;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Fixed pool of heap buffers cycled through one list: empty buffers at the head, dirty ones at the
 * tail. Every method keeps empties ahead of dirties, so checking only the head or the tail is
 * enough.
 */
public class CodecBufferManager {
  public static final String TAG = "CodecBufferManager";
  
  public static class CodecBuffer {
    private CodecBuffer() {}
    
    public ByteBuffer byteBuffer() {
      return bytebuf;
    }
    
    public byte[] byteBufferArray() {
      return bytebuf.array();
    }
    
    public boolean isDirty() {
      return dirty;
    }
    
    public boolean dirty;
    public ByteBuffer bytebuf;
    
    public int width;
    public int height;
    public int fingerprint;
  }
  
  boolean debug = false;
  
  public void enableDebug(boolean e) {
    debug = e;
  }
  
  public CodecBufferManager() {
    
    bufSize = 0;
    bufCount = 0;
  }
  
  public CodecBufferManager(int count, int size) {
    initBuffers(count, size);
  }
  
  public synchronized void initBuffers(int count, int size) {
    releaseBuffers();
    logd(String.format("initBuffers %d %d", count, size));
    
    bufList = new LinkedList<CodecBuffer>();
    bufTotalList = new LinkedList<CodecBuffer>();
    for (int i = 0; i < count; i++) {
      CodecBuffer buf = new CodecBuffer();
      buf.dirty = false;
      buf.bytebuf = ByteBuffer.allocate(size);
      buf.width = 0;
      buf.height = 0;
      
      bufList.add(buf);
      bufTotalList.add(buf);
    }
    
    bufSize = size;
    bufCount = count;
  }
  
  /**
   * Buffers still held by callers lose ownership here, so putting them back afterwards is silently
   * ignored.
   */
  public synchronized void releaseBuffers() {
    logd(String.format("releaseBuffers"));
    
    if (bufList != null) {
      bufList.clear();
    }
    if (bufTotalList != null) {
      bufTotalList.clear();
    }
    bufSize = 0;
    bufCount = 0;
  }
  
  /**
   * Only buffers currently in the list are reset. Checked-out buffers keep their flag, and the
   * order is not changed.
   */
  public synchronized void clear() {
    logd("clear");
    for (CodecBuffer buf : bufList) {
      buf.dirty = false;
    }
  }
  
  // get dirty buffer from tail side.  remove it from list until putEmptyBuffer is called.
  public synchronized CodecBuffer getDirtyBuffer() {
    // The tail holds the most recently put dirty buffer, so the newest one is handed out. Older
    // dirty buffers wait until taken or discarded.
    CodecBuffer b = null;
    
    if (!bufList.isEmpty()) {
      b = bufList.getLast();
    }
    if (b == null || b.dirty == false) {
      logd("getDirtyBuffer returns null");
      b = null;
    } else {
      if (!bufList.isEmpty()) {
        bufList.removeLast();
      }
    }
    
    return b;
  }

  // put empty buffer to head side.
  // throws InvalidParameterException if null is given
  public synchronized void putEmptyBuffer(CodecBuffer buf) throws InvalidParameterException {
    if (buf == null) {
      throw new InvalidParameterException();
    }
    
    // Ownership is matched by backing-array identity. A buffer not from the current pool is
    // dropped without error, here and in putDirtyBuffer.
    if (getOwner(buf.byteBuffer().array()) != null) {
      buf.dirty = false;
      bufList.addFirst(buf);
    }
  }
  
  // get empty buffer from head side. remove it from list until putDirtyBuffer is called.
  public synchronized CodecBuffer getEmptyBuffer() {
    CodecBuffer b = null;

    if (!bufList.isEmpty()) {
      b = bufList.getFirst();
    }
    if (b == null || b.dirty) {
      logd("getEmptyBuffer returns null");
      b = null;
    } else {
      bufList.poll();
    }
    
    return b;
  }
  
  // put dirty buffer to tail side.
  // throws InvalidParameterException if null is given  
  public synchronized void putDirtyBuffer(CodecBuffer buf) throws InvalidParameterException {
    if (buf == null) {
      throw new InvalidParameterException();
    }
    if (getOwner(buf.byteBuffer().array()) != null) {
      buf.dirty = true;
      bufList.addLast(buf);
    }
  }
  
  // force get empty buffer from head.
  // even if there's no empty buffer in list, 
  // discard oldest dirty buffer, and get from head again.
  public synchronized CodecBuffer forceGetEmptyBuffer() {
    
    // Null only when every buffer is checked out. If any buffer is in the list and none is empty,
    // the discard leaves an empty buffer at the head.
    CodecBuffer buf = getEmptyBuffer();
    
    if (buf == null) {
      discardOldestDirtyBuffer();
      buf = getEmptyBuffer();
    }
    
    return buf;
  }

  // check if there's dirty buffer at tail side.
  public synchronized boolean hasDirtyBuffer() {
    CodecBuffer b = null;

    if (!bufList.isEmpty()) {
      b = bufList.getLast();
    }
    return (b != null && b.dirty);
  }
  
  // check if there's empty buffer at head side
  public synchronized boolean hasEmptyBuffer() {
    CodecBuffer b = null;

    if (!bufList.isEmpty()) {
      b = bufList.getFirst();
    }
    return (b != null && b.dirty == false);
  }
  
  /*
   * step 1, iterate bufList, until dirty buffer is found.
   * step 2, remove buffer from list.
   * step 3, clear buffer's dirty flag, and append to the head of bufList.
   */
  public synchronized void discardOldestDirtyBuffer() {
    // Scanning from the head, the first dirty buffer met is the oldest one queued. Putting it back
    // at the head keeps empties ahead of dirties.
    Iterator<CodecBuffer> itr = bufList.iterator();
    CodecBuffer buf = null;
    while (itr.hasNext()) {
      CodecBuffer candidate = itr.next();
      if (candidate.dirty) {
        logd("discardOldestDirtyBuffer " + candidate);
        itr.remove();
        buf = candidate;
        break;
      }
    }
    
    if (buf != null) {
      buf.dirty = false;
      bufList.addFirst(buf);
    }
  }
  
  public synchronized int getBufferSize() {
    return bufSize;
  }
  
  public synchronized int getBufferCount() {
    return bufCount;
  }
  
  // return null if given byte buffer is not owned by this object
  public synchronized CodecBuffer getOwner(byte[] bbuf) {
    // bufTotalList is null until initBuffers runs, so an unconfigured manager owns nothing.
    if (bufTotalList != null) {
      for (CodecBuffer buf : bufTotalList) {
        if (buf.bytebuf.array() == bbuf) {
          return buf;
        }
      }
    }
    return null;
  }
  
  private LinkedList<CodecBuffer> bufList;
  private LinkedList<CodecBuffer> bufTotalList;
  private int bufSize;
  private int bufCount; 
  
  void logd(String m) {
    if (debug) {
      Log.d(TAG, m);
    }
  }
}
