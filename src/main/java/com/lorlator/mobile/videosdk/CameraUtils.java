package com.lorlator.mobile.videosdk;

import android.hardware.Camera;
import android.os.Build;

import com.lorlator.mobile.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// some hacked utils as to Camera class.
//
//
public class CameraUtils {
	/**
	 * Plain width/height pair used for the hardcoded size lists and the serialized cache.
	 */
	public static class Size {
		public int width;
		public int height;
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
		/**
		 * Compares equal to a Camera.Size with the same width and height; any other object,
		 * including another Size, compares by identity.
		 */
		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if(null != o) {
				if(o instanceof Camera.Size) {
					Camera.Size ss = (Camera.Size)o;
					if(this.width == ss.width &&
						this.height == ss.height) {
						isEqual = true;
					}
				} else {
					isEqual = super.equals(o);
				}
			}
			return isEqual;
		}
	}
	
	/**
	 * Maps a model name to the preview sizes that filterPreviewSizes drops for that model.
	 */
	private static Map< String, List<Size> > malformedPreviewSizes;
	static {
		malformedPreviewSizes = new HashMap< String, List<Size> >();
		
		// [HARDCODE ALERT]
		// found on xiaomi mi3
		List<Size> mi3MalformedPreviewSizes = new ArrayList<Size>();
		mi3MalformedPreviewSizes.add(new Size(480, 480));
		malformedPreviewSizes.put("MI 3", mi3MalformedPreviewSizes);
		
		// found on nexus4
		List<Size> nexus4MalformedPreviewSizes = new ArrayList<Size>();
		nexus4MalformedPreviewSizes.add(new Size(480, 320));
		malformedPreviewSizes.put("Nexus 4", nexus4MalformedPreviewSizes);
	}
	
	/**
	 * Removes from list1 every entry equal to any entry of list2, duplicates included; j runs
	 * backwards so a removal never skips the next element.
	 */
	private static void removeAll(List<Camera.Size> list1, List<Size> list2) {
		for(int i=0; i<list2.size(); ++i) {
			for(int j=list1.size()-1; j>=0; --j) {
				if(list2.get(i).equals(list1.get(j))) {
					list1.remove(j);
				}
			}
		}
	}
	
	/**
	 * Works on a copy, so the caller's list is left unchanged.
	 */
	public static List<Camera.Size> filterPreviewSizes(List<Camera.Size> originalSizeList) {
		List<Camera.Size> modifiedSizesList = new ArrayList<Camera.Size>(originalSizeList);
		
		for(Map.Entry<String, List<Size> > entry : malformedPreviewSizes.entrySet()) {
			// The key only has to begin with Build.MODEL, e.g. model "Nexus" matches key "Nexus
			// 4"; only the first match in HashMap order is applied.
			if((entry.getKey()).startsWith(Build.MODEL)) {
				removeAll(modifiedSizesList, entry.getValue());
				break;
			}
		}
		
		return modifiedSizesList;
	}
	
	//
	// get the max range, i.e.[min, max]
	// if have more than one range with the same max value, 
	// this function returns the range with the highest min value
	//
	// supportRanges: the list of ranges
	//
	// return the selected range, i.e.[selectd_min, seleted_max]
	//
	public static int[] getMaxPreviwFpsRange(List<int[]> supportRanges) {
		// An empty list returns {0, 0}, and ranges whose max is not above 0 are never picked.
		int[] range = {0, 0};

		// e.g. {15000,30000}, {7000,24000}, {30000,30000} gives {30000,30000}; each element needs
		// at least two entries.
		for (int[] value : supportRanges) {
			if(range[1] < value[1]) {
				range[0] = value[0];
				range[1] = value[1];
			} else if(range[1] == value[1]
					&& range[0] < value[0]) {
				range[0] = value[0];
			}
		}
		return range;
	}
	
	// make a "deep copy" of the input array
	public static Size[] deepCopy(Size[] source) {
		// A null array gives null, and null elements stay null in the copy.
		Size[] dst = null;
		if(null != source) {
			dst = new Size[source.length];
			for(int i=0; i<dst.length; ++i) {
				dst[i] = null;
				if(null != source[i]) {
					dst[i] = new Size(source[i].width, source[i].height);
				}
			}
		}
		
		return dst;
	}
	
	// make a "deep copy" of the input array
	public static Size[][] deepCopy(Size[][] source2d) {
		Size[][] dst = null;
		if(null != source2d) {
			// Keeps the row count and each row's length; null rows stay null.
			dst = new Size[source2d.length][];
			for(int i=0; i<dst.length; ++i) {
				dst[i] = deepCopy(source2d[i]);
			}
		}
		
		return dst;
	}
	
	// print the sizes into logcat
	public static void showSizes(Size[][] source2d) {
		if(null != source2d) {
			for(int i=0; i<source2d.length; ++i) {
				Log.i("yy-video", "the " + i + "th list:");
				showSizes(source2d[i]);
			}
		}
	}
	
	// print the sizes into logcat 
	public static void showSizes(Size[] source) {
		// Every element must be non-null when the array itself is not.
		if(null == source) {
			Log.i("yy-video", "in showSizes, empty list");
		} else {
			String info0 = "len " + source.length;
			for(int i=0; i<source.length; ++i) {
				info0 += " " + source[i].width + "x" + source[i].height;
			}
			Log.i("yy-video", "in showSizes:" + info0);
		}
	}
	
	// print the sizes into logcat
	public static void showSizes(cameraPreviewSizeCaches caches) {
		if(null != caches) {
			Log.i("yy-video", "in showSizes,default sizeArray:");
			showSizes(caches.defaultSizeArray);
			Log.i("yy-video", "in showSizes, sizeArrayList:");
			showSizes(caches.sizeArrayList);
		}
	}
	
	private static List<String> antiBandingUnsupportedModels = new ArrayList<String>();
	static {
		antiBandingUnsupportedModels.add("GT-I9152");
	}
	
	public static boolean isSupportAntiBanding(String model) {
		// Exact string match, so only the listed models report false.
		return antiBandingUnsupportedModels.contains(model) == false;
	}
	
	/**
	 * The detail is logged when constructed; it is not passed to Exception.
	 */
	public static class CameraPreviewSizeParseException extends Exception {
		public CameraPreviewSizeParseException(String info) {
			Log.e("yy-video", "CameraPreviewSizeParseException:" + info);
		}
	}
	
	// the class for caching the camera preview size
	public static class cameraPreviewSizeCaches {
		public Size[] defaultSizeArray = null;
		
		// list of sizeArrays
		public Size[][] sizeArrayList = null;
		
	/*
	 * function: get the size-in-byte of this instance
	 * each sizeArray: 2 bytes of length + 8 bytes per size; the list adds 2 bytes of length
	 */
		private int getSize() {
			int size = 0;
			size += 2;
			if(null != defaultSizeArray) {
				size = 2 + defaultSizeArray.length*8 ;
			}
			
			size += 2;
			if(null != sizeArrayList) {
				for(Size[] ss : sizeArrayList) {
					size += 2;
					if(null != ss) {
						size += ss.length*8;
					}
				}
			}
			
			return size;
		}
			
	/*
	 * function: put the sizeArray into bytebuffer(similar to classUtils.putToByteBuffer() )
	 * bb :input byteBuffer
	 * sizeArray: the input size[] value
	 */
		private void toByteBuffer(ByteBuffer bb, Size[] sizeArray) {
			// A null array is written as length 0, which reads back as null; elements must be
			// non-null.
			if(null == sizeArray) {
				bb.putShort((short)0);
			} else {
				// Length is written as a short, then width and height as big-endian ints.
				bb.putShort((short)sizeArray.length);
				for(Size data : sizeArray) {
					bb.putInt(data.width);
					bb.putInt(data.height);
				}
			}
		}
			
	/*
	 * function: put all the data into bytebuffer(). such as defaultSizeArray, SizeArrayList 
	 */
		public byte[] getByte() {
			byte[] retData = null;
			// Any write past getSize() is caught below, and then null is returned.
			ByteBuffer bb = ByteBuffer.allocate(getSize());		
			try {
				toByteBuffer(bb, defaultSizeArray);
				if(null == sizeArrayList) {
					bb.putShort((short)0);
				} else {
					bb.putShort((short)sizeArrayList.length);
					for(Size[] loop1 : sizeArrayList) {
						toByteBuffer(bb, loop1);
					}
				
				}
				retData = bb.array();
			} catch (Exception e) {
				Log.e("yy-video", "[yy-video] get exception in cameraPreviewSizeCaches.getbyte()");	
			}
			
			return retData;
		}
				
	/*
	 * function: get the sizeArray from the ByteBuffer bb(the input bytebuffer).
	 */		
		private Size[] getSizeArrayFromByteBuffer(ByteBuffer bb) throws CameraPreviewSizeParseException {
			Size[] sizeArrayt = null;
			short arraySize = bb.getShort();
			if(arraySize < 0) {
				throw new CameraPreviewSizeParseException("illegal peviewSizesCache length:" + arraySize );
			} 
			if(arraySize > 0) {
				sizeArrayt = new Size[arraySize];
				Size stmp;
				for(int i = 0; i < arraySize; i++) {
					stmp = new Size(0, 0);
					stmp.width = bb.getInt();
					stmp.height = bb.getInt();
					sizeArrayt[i] = stmp;
					if(stmp.width <=0 || stmp.height <=0 ) {
						throw new CameraPreviewSizeParseException("illegal value of size:" + stmp.width + "x" + stmp.height );
					}
				}	
			}
			return sizeArrayt;
		}
				
	/*
	 * function: get all the data from input data. such as defaultSizeArray, SizeArrayList 
	 */
		public void getFromByte(byte[] data) {
			// data must be non-null, since wrap runs before the try.
			ByteBuffer bb = ByteBuffer.wrap(data);
			defaultSizeArray = null;
			sizeArrayList = null;
			// Any parse failure resets both fields to null, so callers never see a half-read
			// cache. Trailing bytes are ignored.
			try {
				defaultSizeArray = getSizeArrayFromByteBuffer(bb);
				int cachesLen = bb.getShort();
				if(cachesLen < 0) {
					throw new CameraPreviewSizeParseException("illegal previewSizesCaches length:" + cachesLen );
				}
				if (cachesLen > 0) {
					sizeArrayList = new Size[cachesLen][];
					for (int i = 0; i < cachesLen; i++) {
						sizeArrayList[i] = getSizeArrayFromByteBuffer(bb);
					}
				}
			} catch (Exception e) {
				Log.e("yy-video", "[yy-video] get exception in cameraPreviewSizeCaches.getFromByte()");
				defaultSizeArray = null;
				sizeArrayList = null;
			}
		}
	}
}
