/*
 * Declares the video side of a call, got from Call.getVideoController. It binds the preview, local
 * and remote views, switches camera or views, pauses capture and mutes video. It also reads frame
 * rates, remote size, round-trip time and stream traffic.
 */
package com.yy.sdk.outlet;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

public abstract interface VideoController
{
  public abstract boolean IsFirstFrameArrived();

  public abstract boolean IsPreviewInFront();

  public abstract void checkConnect();

  public abstract void clearFirstIFrameFlag();

  public abstract int getNetworkVideoTraffic();

  public abstract float getRealEncodeFrameRate();

  public abstract float getRealPlayFrameRate();

  public abstract int getRemoteHeight();

  public abstract int getRemoteWidth();

  public abstract int getVideoRTT();

  public abstract void getVideoStatusInfo(StringBuilder out);

  public abstract boolean isCameraSwitchable();

  public abstract boolean isCameraUsable();

  public abstract boolean isCapturePaused();

  public abstract boolean isFrontCamera();

  public abstract void muteVideo();

  public abstract void pauseCapture();

  public abstract void resumeCapture();

  /**
   * setViewBorderWidth takes a single GLSurfaceView, so borders apply only to the local or remote
   * GL view and never to the SurfaceView preview.
   */
  public abstract void setSurfaceView(SurfaceView previewView, GLSurfaceView localView, GLSurfaceView remoteView);

  public abstract void setViewBorderWidth(GLSurfaceView view, int width);

  public abstract boolean switchCamera();

  public abstract void switchViews();

  public abstract void unmuteVideo();
}
