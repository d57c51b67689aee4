/*
 * Rotates, flips and converts raw camera frames held in byte arrays, laid out as a width*height
 * luma plane followed by two quarter-size chroma planes (YV12) or one interleaved chroma plane
 * (NV21). Each public method calls either a native routine or its Java counterpart, chosen by
 * USE_NATIVE_CODE, and returns the array it wrote; chroma indexing assumes even width and height.
 */
package com.lorlator.mobile.videosdk;

public class VideoTransform {
	
	/**
	 * A compile-time constant, so every public method takes the native branch; setting it false
	 * routes all of them to the underscore-prefixed Java code instead.
	 */
	public static final boolean USE_NATIVE_CODE = true;
	
	/**
	 * Writes into dst a frame that is height wide and width tall; dst must be a separate array
	 * because the Java path keeps reading src while it fills dst.
	 */
	public static byte[] rotate90DegreeYv12(byte[] dst, byte[] src, int width, int height) {
		if (USE_NATIVE_CODE) {
			nativeRotate90DegreeYv12(dst, src, width, height);
		} else {
			_rotate90DegreeYv12(dst, src, width, height);
		}
		return dst;
	}
	
	
	public static byte[] rotate270DegreeYv12(byte[] dst, byte[] src, int width, int height) {
		if (USE_NATIVE_CODE) {
			nativeRotate270DegreeYv12(dst, src, width, height);
		} else {
			_rotate270DegreeYv12(dst, src, width, height);
		}
		return dst;
	}
	
	public static byte[] rotate180DegreeYv12(byte[] inOut, int width, int height) {
		if (USE_NATIVE_CODE) {
			nativeRotate180DegreeYv12(inOut, width, height);
		} else {
			_rotate180DegreeYv12(inOut, width, height);
		}
		return inOut;
	}
	
	
	public static byte[] upsideDownYv12(byte[] dst, byte[] src, int width, int height) {
		if (USE_NATIVE_CODE) {
			nativeUpsideDownYv12(dst, src, width, height);
		} else {
			_upsideDownYv12(dst, src, width, height);
		}
		return dst;
	}
	
	/**
	 * In-place variant: the native path gets the same array as both source and destination, while
	 * the Java path uses a swap-based loop.
	 */
	public static byte[] upsideDownYv12(byte[] inOut, int width, int height) {
		if (USE_NATIVE_CODE) {
			nativeUpsideDownYv12(inOut, inOut, width, height);
		} else {
			_upsideDownYv12(inOut, width, height);
		}
		return inOut;
	}
	
	public static byte[] convertMirroredImageYv12(byte[] inOut, int width, int height) {
		if(USE_NATIVE_CODE) {
			nativeConvertMirroredImageYv12(inOut, width, height);
		} else {
			_convertMirroredImage(inOut, width, height);
		}
		return inOut;
	}
	
	public static byte[] convertNv21toYv12(byte[] inOut, int width, int height) {
		if(USE_NATIVE_CODE) {
			nativeConvertNv21toYv12(inOut, width, height);
		} else {
			_convertNv21toYv12(inOut, width, height);
		}
		return inOut;
	}
	
	public static void copyMirroredImageYv12(byte[] ydst, byte[] udst, byte[] vdst, byte[] src,int width, int height) {
		if(USE_NATIVE_CODE) {
			nativeCopyMirroredImageYv12(ydst, udst, vdst, src, width, height);
		} else {
			_copyMirroredImageYv12(ydst, udst, vdst, src, width, height);
		}
	}
	
	// SOME PURE JAVA CODE
	private static byte[] _upsideDownYv12(byte[] dst, byte[] src, int width, int height) {
		if (dst == src) {
			dst = _upsideDownYv12(dst, width, height);
		} else {
			// data
			int[] uvPositions = new int[]{width * height, width * height * 5 / 4};
			int start, end;
			byte temp1, temp2;
			for (int h = 0; h < height; h++) {
				start = h * width;
				end = start + width - 1;
				
				// Reverses the row end to end, so each row is flipped left to right; both bytes
				// are read from src before either is written.
				while(end > start) {
					temp1 = src[end];
					temp2 = src[start];
					dst[end--] = temp2;
					dst[start++] = temp1;
				}
				
				// Chroma planes have one row per two luma rows, so only even luma rows reverse
				// chroma row h/2, which is width/2 bytes long.
				if (h % 2 == 0) {
					for (int uv = 0; uv < uvPositions.length; uv++) {
						start = uvPositions[uv] + h/2 * width/2;
						end = start + width/2 - 1;

						while(end > start) {
							temp1 = src[end];
							temp2 = src[start];
							dst[end--] = temp2;
							dst[start++] = temp1;
						}
					}
				}
			} // end of for each line
		}
		return dst;
	}
	
	private static byte[] _upsideDownYv12(byte[] inOut, int width, int height) {
		// data
		int[] uvPositions = new int[]{width * height, width * height * 5 / 4};
		int start, end;
		byte temp;
		for (int h = 0; h < height; h++) {
			start = h * width;
			end = start + width - 1;
			
			while(end > start) {
				temp = inOut[end];
				inOut[end--] = inOut[start];
				inOut[start++] = temp;
			}
			
			if (h % 2 == 0) {
				for (int uv = 0; uv < uvPositions.length; uv++) {
					start = uvPositions[uv] + h/2 * width/2;
					end = start + width/2 - 1;
					while(end > start) {
						temp = inOut[end];
						inOut[end--] = inOut[start];
						inOut[start++] = temp;
					}
				}
			}
		} // end of for each line
		return inOut;
	}

	private static byte[] _rotate270DegreeYv12(byte[] dst, byte[] src, int width, int height) {
		int vPosition = width * height;
		int uPosition = width * height * 5 / 4;

		for (int i = 0; i < width; ++i) {
			for (int j = 0; j < height; ++j) {
				// Output row i, column j takes source column width-1-i of row j, so the image
				// turns a quarter counter-clockwise.
				dst[i * height + j] = src[j * width + (width - 1 - i)];
				if ((i % 2 == 0) && (j % 2 == 0)) {
					dst[i / 2 * height / 2 + j / 2 + vPosition] = src[j / 2 * width / 2 + (width / 2 - 1 - i / 2) + vPosition];
					dst[i / 2 * height / 2 + j / 2 + uPosition] = src[j / 2 * width / 2 + (width / 2 - 1 - i / 2) + uPosition];
				}
			}
		}
		
		return dst;
	}
	
	private static byte[] _rotate180DegreeYv12(byte[] inOut, int width, int height) {
		int vPosition = width * height;
		int uPosition = width * height * 5 / 4;

		// Pairs row i from the top with row j from the bottom and swaps element w of one with
		// element width-1-w of the other, which reverses row order and flips each row at once.
		for (int i = 0, j = height - 1; i <= j; ++i, --j) {
			// When i meets j on the middle row of an odd height, only half the row is walked,
			// since swapping all of it would undo each swap.
			int halfWidth = (i < j) ? width : (width / 2);
			for (int w = 0; w < halfWidth; ++w) {
				int p1 = j * width + w;
				int p2 = i * width + width - 1 - w;
				byte tmp = inOut[p1];
				inOut[p1] = inOut[p2];
				inOut[p2] = tmp;
			}
			
			if (i % 2 == 0) {
				halfWidth = (i < j) ? (width / 2) : (width / 4);
				for (int w = 0; w < halfWidth; ++w) {
					int p1 = (j / 2) * (width / 2) + uPosition + w;
					int p2 = (i / 2) * (width / 2) + uPosition + (width / 2 - 1) - w;
					byte tmp = inOut[p1];
					inOut[p1] = inOut[p2];
					inOut[p2] = tmp;
					
					p1 = (j / 2) * (width / 2) + vPosition + w;
					p2 = (i / 2) * (width / 2) + vPosition + (width / 2 - 1) - w;
					tmp = inOut[p1];
					inOut[p1] = inOut[p2];
					inOut[p2] = tmp;
				}
			}
		}
		
		return inOut;
	}

	private static byte[] _rotate90DegreeYv12(byte[] dst, byte[] src, int width, int height) {
		int vPosition = width * height;
		int uPosition = width * height * 5 / 4;

		for (int i = 0; i < width; ++i) {
			for (int j = 0; j < height; ++j) {
				// Output row i, column j takes source row height-1-j, column i, turning the image
				// a quarter clockwise.
				dst[i * height + j] = src[(height - 1 - j) * width
						+ i];
				if ((i % 2 == 0) && (j % 2 == 0)) {
					dst[i / 2 * height / 2 + j / 2 + vPosition] = src[(height / 2 - 1 - (j / 2)) * width / 2 + i / 2 + vPosition];
					dst[i / 2 * height / 2 + j / 2 + uPosition] = src[(height / 2 - 1 - (j / 2)) * width / 2 + i / 2 + uPosition];
				}
			}
		}
		
		return dst;
	}
	
	private static byte[] _convertMirroredImage(byte[] inOut, int width, int height) {

		int uPosition = width * height;
		int vPosition = uPosition * 5 / 4;

		// Stops when i reaches j, so the middle row of an odd height stays put; rows are swapped
		// whole, without reversing their bytes, giving a top-to-bottom flip.
		for (int i = 0, j = height - 1; i < j; ++i, --j) {
			for (int w = 0; w < width; ++w) {
				int p1 = j * width + w;
				int p2 = i * width + w;
				byte tmp = inOut[p1];
				inOut[p1] = inOut[p2];
				inOut[p2] = tmp;
			}
			
			if (i % 2 == 0) {
				for (int w = 0; w < width; w += 2) {
					int p1 = (j / 2) * (width / 2) + uPosition + w / 2;
					int p2 = (i / 2) * (width / 2) + uPosition + w / 2;
					byte tmp = inOut[p1];
					inOut[p1] = inOut[p2];
					inOut[p2] = tmp;
					
					p1 = (j / 2) * (width / 2) + vPosition + w / 2;
					p2 = (i / 2) * (width / 2) + vPosition + w / 2;
					tmp = inOut[p1];
					inOut[p1] = inOut[p2];
					inOut[p2] = tmp;
				}
			}
		}
		
		return inOut;
	}
	
	
	private static byte[] _convertNv21toYv12(byte[] inOut, int width, int height) {
		int uvPosition = width * height;
		int uPosition = 0;
		int vPosition = 0;
		
		byte convertBuffer[] = new byte[width * height / 4];
				
		//copy u value to convertBuffer
		
		for( int l=1;l< width*height/2; l=l+2) {
			convertBuffer[uPosition ++] = inOut[uvPosition + l];
		}
		
		
		// copy v value to v position
	    for( int l=0;l< width*height/2; l=l+2) {
	    	inOut[uvPosition + vPosition ++] = inOut[uvPosition+ l];
	    }
	  
		// copy u value from convertBuffer to u position
		System.arraycopy(convertBuffer, 0, inOut, uvPosition + vPosition, width*height/4);

		return inOut;
	}
	
	public static void _copyMirroredImageYv12(byte[] ydst, byte[] udst, 
			byte[] vdst, byte[] src,int width, int height) {
		int uPosition = width * height;
		int vPosition = uPosition * 5 / 4;
		// Luma row i lands at row height-1-i of ydst, giving a top-to-bottom flip without
		// reversing bytes within a row.
		for(int i=0; i<height; i++) {
			System.arraycopy(src, i*width, ydst, (height-1 - i)*width, width);
		}
		// The chroma plane at width*height goes to udst and the one after it to vdst, each with
		// rows of width/2 bytes in reverse order.
		for(int i=0; i<height/2; i++) {
			System.arraycopy(src, i*width/2+uPosition, udst, (height/2-1-i)*width/2, width/2);
			System.arraycopy(src, i*width/2+vPosition, vdst, (height/2-1-i)*width/2, width/2);
		}
		
	}
	
	// SOME NATIVE CODE

	// rotate 180 circle for YV12 format frame
	private static native void nativeRotate180DegreeYv12(byte[] inOut, int width, int height);
	/**
	 * Native counterparts taking the same arguments as the Java routines; the JVM throws
	 * UnsatisfiedLinkError if their library is not loaded.
	 */
	private static native void nativeRotate270DegreeYv12(byte[] dst, byte[] src, int width, int height);
	private static native void nativeRotate90DegreeYv12(byte[] dst, byte[] src, int width, int height);
	private static native void nativeUpsideDownYv12(byte[] dst, byte[] src, int width, int height);

	private static native void nativeConvertMirroredImageYv12(byte[] inOut, int width, int height);
	private static native void nativeConvertNv21toYv12(byte[] inOut, int width, int height);
	
	// copy a vertically mirrored YV12 frame into separate Y, U and V planes
	private static native void nativeCopyMirroredImageYv12(byte[] ydst, byte[] udst, byte[] vdst, byte[] src,int width, int height);

}
