/*
 * Repacks raw YUV 4:2:0 frames between the layouts a MediaCodec reports and a packed buffer whose
 * chroma planes are ordered V then U. convertToYV12 crops a decoder frame into Y, then V, then U
 * planes. convertFromYV12 centre-crops such a frame and re-strides it into the format's layout.
 * Both methods choose their chroma path by looking up KEY_COLOR_FORMAT in the two private lists:
 * semi-planar formats use interleaved chroma bytes and planar formats use two separate planes.
 * Outside the tiled path, buffOut is left flipped, with position zero and limit equal to the bytes
 * written.
 */
package com.lorlator.mobile.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorlator.mobile.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@TargetApi(16)
public class ColorConversion {

  /**
   * These raw values are compared against KEY_COLOR_FORMAT. The tiled one is in neither list
   * below, so convertToYV12 routes it to QcomColorConverter and convertFromYV12 only logs it.
   */
  private static final int QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;
  private static final int OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m = 0x7FA30C04;

  // Suported color types
  public static final ArrayList<Integer> supportedColorFormats = 
      new ArrayList<Integer>();

  static {
    // YUV420SP
    supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
    supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
    supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

    supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);          // YUV420P
    supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar); // YUV420SP
    supportedColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);     // YUV420P

    supportedColorFormats.add(QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka);
    supportedColorFormats.add(OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m);
  }

  /**
   * Membership here selects the interleaved-chroma path in both converters. A format in both lists
   * would take this path, because this list is checked first.
   */
  private static final ArrayList<Integer> yuv420spColorFormats = new ArrayList<Integer>();

  static {
    yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
    yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
    yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    yuv420spColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
    yuv420spColorFormats.add(OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m);
  }

  private static final ArrayList<Integer> yuv420pColorFormats = new ArrayList<Integer>();
  static {
    yuv420pColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    yuv420pColorFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
  }

  public static void convertToYV12(MediaFormat format, ByteBuffer buffIn, ByteBuffer buffOut, MediaCodec.BufferInfo info) {
    int leftRectWidth = format.getInteger("crop-left");
    int rightRectWidth = format.getInteger("crop-right");
    int topRectHeight = format.getInteger("crop-top");
    int bottomRectHeight = format.getInteger("crop-bottom");
    // stride is the number of bytes per source row and slice-height the number of rows in the luma
    // plane; both can exceed the crop.
    int stride = format.getInteger("stride");
    int sliceHeight = format.getInteger("slice-height");
    
    // Crop edges are inclusive, hence the +1: crop 0..1279 by 0..719 gives 1280 by 720.
    int width = rightRectWidth - leftRectWidth + 1;
    int height = bottomRectHeight - topRectHeight + 1;
    int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    
    if (colorFormat == QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka) {
      QcomColorConverter.qcomConvert(buffOut, buffIn, width, height);
    } else {
      // This array holds one full source row. Each get reads exactly stride bytes and throws
      // BufferUnderflowException if fewer remain.
      byte[] buffArray = new byte[stride];

      // Skip the rows above the crop, then copy width bytes from column leftRectWidth of each of
      // the height rows.
      int readPos = buffIn.position() + stride * topRectHeight;
      buffIn.position(readPos);
      for (int h = 0; h < height; h++) {
        buffIn.get(buffArray);
        buffOut.put(buffArray, leftRectWidth, width);
      }
      // Skip the rows below the crop. After top + height = bottom + 1 rows, the input then sits at
      // row sliceHeight, where chroma starts.
      readPos = buffIn.position() + stride * (sliceHeight - bottomRectHeight - 1);
      buffIn.position(readPos);
      
      // V follows Y, and U comes a quarter plane later. For 1280x720, V starts at 921600, U at
      // 1152000, and the data ends at 1382400.
      int dstVPos = width * height;   // v
      int dstUPos = dstVPos + width * height / 4;   // u
      
      int dstPos = width * height * 3 / 2;    // eof
      if (yuv420spColorFormats.contains(colorFormat)) {
        // Semi-planar chroma has half as many stride-byte rows as luma, so the top crop skips
        // top/2 of them.
        readPos = buffIn.position() + stride * topRectHeight / 2;  // 1/2
        buffIn.position(readPos);
        
        for (int h = 0; h < height / 2; h++) {
          buffIn.get(buffArray);
          for (int x = leftRectWidth; x <= rightRectWidth; x++) {
            // Even columns go to U and odd columns go to V, through absolute puts that leave
            // buffOut's position unchanged.
            if ((x % 2) == 0) {     //u
              buffOut.put(dstUPos++, buffArray[x]);
            } else {                // v
              buffOut.put(dstVPos++, buffArray[x]);
            }
          }
        }
      } else if (yuv420pColorFormats.contains(colorFormat)) {
        // Planar chroma rows are stride/2 wide, so one stride-byte read holds two chroma rows.
        // Each read yields two cropped half rows, and the skip is top/4 reads.
        readPos = buffIn.position() + stride * topRectHeight / 4;  // 1/4
        buffIn.position(readPos);
        
        buffOut.position(dstUPos); // u
        for (int h = 0; h < height / 4; h++) {
          buffIn.get(buffArray);
          buffOut.put(buffArray, leftRectWidth / 2, width / 2);
          buffOut.put(buffArray, (stride + leftRectWidth) / 2, width / 2);
        }
        // When height is not a multiple of 4, one chroma row remains. Only the first half of the
        // read is used, and the input steps back half a read so the next row is not consumed.
        if (height % 4 != 0) {
          buffIn.get(buffArray);
          buffOut.put(buffArray, leftRectWidth / 2, width / 2);
          buffIn.position(buffIn.position() - buffArray.length / 2);
        }
        // Skip the rest of the U plane and then the top crop of the V plane, each measured in
        // half-rows of stride/2 bytes.
        readPos = buffIn.position() + stride * (sliceHeight - bottomRectHeight - 1) / 4;  // 1/4
        buffIn.position(readPos);
        
        readPos = buffIn.position() + stride * topRectHeight / 4;  // 1/4
        buffIn.position(readPos);
        
        buffOut.position(dstVPos); // v
        for (int h = 0; h < height / 4; h++) {
          buffIn.get(buffArray);
          buffOut.put(buffArray, leftRectWidth / 2, width / 2);
          buffOut.put(buffArray, (stride + leftRectWidth) / 2, width / 2);
        }
        if (height % 4 != 0) {
          buffIn.get(buffArray);
          buffOut.put(buffArray, leftRectWidth / 2, width / 2);
        }
      } else {
        Log.e("yy-videodecoder", "unhandled color format " + colorFormat);
      }
      // Setting the packed end before the flip makes the limit width*height*3/2, whatever order
      // the planes were written in.
      buffOut.position(dstPos);
      buffOut.flip();
    }
  }

  /**
   * The input is a width-by-height frame with Y, then V at width*height, then U at
   * width*height*5/4. The output uses the format's width and height, rows stride bytes apart, and
   * gap extra bytes between luma and chroma.
   */
  public static void convertFromYV12(MediaFormat format, ByteBuffer buffIn,
      ByteBuffer buffOut, int width, int height, int stride, int gap) {
    int swidth = format.getInteger("width");
    int sheight = format.getInteger("height");

    int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);

    int srcUVOffet = width * height * 3 / 2;
    int srcVOffset = width * height;
    int srcUOffset = width * height * 5 / 4;

    // With no crop and no padding, the luma plane is copied in one bulk put by narrowing the
    // input's limit.
    if (width == swidth && height == sheight && stride == width) {
      buffIn.limit(srcVOffset);
      buffIn.position(0);
      buffOut.put(buffIn);

      buffOut.position(buffOut.position() + gap);

      buffIn.limit(srcUVOffet);
      
      // This writes width*height/2 bytes as U,V pairs, taking one sample from each plane per pair.
      if (yuv420spColorFormats.contains(colorFormat)) {
        int i = srcUOffset;
        int v = srcVOffset;
        int writePos = buffOut.position();
        
        int j = writePos;
        for (; j < writePos + width * height / 2; j += 2) {
          buffOut.put(j, buffIn.get(i++));
          buffOut.put(j + 1, buffIn.get(v++));
        }
        
        buffOut.position(j);
      } else if (yuv420pColorFormats.contains(colorFormat)){
        buffIn.position(srcUOffset);
        buffIn.limit(srcUVOffet);
        buffOut.put(buffIn);

        buffIn.position(srcVOffset);
        buffIn.limit(srcUOffset);
        buffOut.put(buffIn);
      } else {
        Log.e("yy-videoencoder", "unhandled color format " + colorFormat);
      }

      buffOut.flip();
    } else {
      // This centres the crop and rounds each margin down to an even count so chroma stays
      // aligned. For example, 720 to 704 gives offsetY 8, and a difference of 6 gives 2.
      int offsetY = (height - sheight) / 4 * 2;
      int offsetX = (width - swidth) / 4 * 2;
      byte[] buffArray = new byte[width];

      buffIn.position(width * offsetY);
      // Each row is swidth bytes followed by stride - swidth skipped bytes, so the luma area ends
      // at stride*sheight.
      for (int y = 0; y < sheight; y++) {
        buffIn.get(buffArray);
        buffOut.put(buffArray, offsetX, swidth);
        buffOut.position(buffOut.position() + stride - swidth);
      }

      buffOut.position(stride * sheight + gap);
      buffIn.position(srcVOffset);
      if (yuv420spColorFormats.contains(colorFormat)) {
        int writePos = buffOut.position();
        for (int y = 0; y < sheight / 2; y++) {
          // This indexes chroma row offsetY/2 + y of the width/2-wide V plane, shifted by
          // offsetX/2. U is the same sample a quarter frame further on.
          int v = (offsetY / 2 + y) * width / 2 + srcVOffset + offsetX / 2;
          int u = v + width * height / 4;
          for (int x = 0; x < swidth / 2; x++) {
            buffOut.put(writePos++ ,buffIn.get(u++));
            buffOut.put(writePos++ ,buffIn.get(v++));
          }
          writePos += stride - swidth;
        }
        buffOut.position(writePos);
      } else if (yuv420pColorFormats.contains(colorFormat)) {
        buffIn.position(offsetY * width / 4 + srcUOffset);
        
        // Each width-byte read spans two chroma rows, and each row is written as swidth/2 bytes
        // plus half of the stride padding.
        for (int y = 0; y < sheight / 4; y++) {
          buffIn.get(buffArray);

          buffOut.put(buffArray, offsetX / 2, swidth / 2);
          buffOut.position(buffOut.position() + (stride - swidth) / 2);
          buffOut.put(buffArray, (width + offsetX) / 2, swidth / 2);
          buffOut.position(buffOut.position() + (stride - swidth) / 2);
        }
        
        // V starts after a quarter-size U area. The final position, stride*sheight*3/2 + gap, sets
        // the limit for the flip.
        buffOut.position(stride * sheight * 5 / 4 + gap);
        buffIn.position(offsetY * width / 4 + srcVOffset);
        for (int y = 0; y < sheight / 4; y++) {
          buffIn.get(buffArray);
          buffOut.put(buffArray, offsetX / 2, swidth / 2);
          buffOut.position(buffOut.position() + (stride - swidth) / 2);
          buffOut.put(buffArray, (width + offsetX) / 2, swidth / 2);
          buffOut.position(buffOut.position() + (stride - swidth) / 2);
        }
        buffOut.position(stride * sheight * 3 / 2 + gap);
      } else {
        Log.e("yy-videoencoder", "unhandled color format " + colorFormat);
      }

      buffOut.flip();
    }
  }
}
