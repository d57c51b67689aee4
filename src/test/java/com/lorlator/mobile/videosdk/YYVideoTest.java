/*
 * A single Robolectric walk-through of a video session. The test binds YYVideo to a real
 * YYVideoService instance, then drives the engine side through the JNI proxy from Env and watches
 * what reaches the app's listeners and renderers. Listener calls arrive through the main looper,
 * so most steps idle it before asserting. The events list is cleared between stages, so each
 * assertion covers only that stage's callbacks.
 */
package com.lorlator.mobile.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.proc.DispAutoFleshFullFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YYVideoTest {

    /**
     * Runs the tasks queued on the main looper; without it, posted callbacks would not yet have
     * run when the assertions check them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoSessionReportsTheEngineEventsAndDecodedFrames() {
        Application app = RuntimeEnvironment.getApplication();
        YYVideoService service = Robolectric.buildService(YYVideoService.class).create().get();
        Intent intent = new Intent(app, YYVideoService.class);
        // The shadow application is told which binder to hand back when YYVideo binds with this
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, YYVideoService.class), service.onBind(intent));

        final List<Integer> events = new ArrayList<Integer>();
        YYVideo video = new YYVideo(app);
        video.bind(new YYVideo.OnServiceBoundListener() {
            @Override
            public void onServiceBound(boolean success) {
                events.add(success ? 1 : 0);
            }
        });
        idle();
        // The bind result arrives once, as 1 for success.
        assertEquals(Arrays.asList(1), events);
        events.clear();
        video.setVideoStatusListener(new YYVideo.OnVideoStatusListener() {
            @Override
            public void onVideoStatusChange(int status) {
                events.add(status);
            }
        });

        YYVideoJniProxy proxy = Env.yyvideoJniProxy();
        proxy.onMsgCallBack(0);   // server connected
        proxy.onMsgCallBack(16);  // encoder output delayed: a fault flag, not a status
        idle();
        assertEquals(Arrays.asList(5003), events);
        assertTrue(video.mEncodeOutputDelayed);

        // The call screen hands over (preview, small front view, full-screen back view); the
        // interface names the second the remote view and the third the local one. The camera's
        // picture fills the local view until the peer's first frame, then goes to the small one.
        GLSurfaceView front = new GLSurfaceView(app);
        GLSurfaceView back = new GLSurfaceView(app);
        video.setSurfaceView(null, front, back);
        // mRenderer is a private field of GLSurfaceView, read by reflection to see which view got
        // the local renderer.
        GLSurfaceView.Renderer backRenderer = ReflectionHelpers.getField(back, "mRenderer");
        assertTrue((Boolean) ReflectionHelpers.getField(backRenderer, "mLocal"));
        assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(front, "mRenderer"), "mLocal"));
        assertFalse(video.IsPreviewInFront());

        events.clear();
        for (int i = 0; i < 2; i++) {
            // Each frame is sent as prepareDecodedByteBuffer followed by onVideoDecodeCallBack;
            // only the last argument changes between frames.
            proxy.prepareDecodedByteBuffer();
            proxy.onVideoDecodeCallBack(7, 320, 240, i);
            idle();
        }
        // The first frame starts playing and brings the remote size; the second changes nothing.
        assertEquals(Arrays.asList(5002, 5005), events);
        assertEquals(320, video.getRemoteWidth());
        assertEquals(240, video.getRemoteHeight());
        assertTrue(video.IsPreviewInFront());

        events.clear();
        // After clearPlayingFlag the next frame reports 5002 again, but 5005 does not follow this
        // time.
        video.clearPlayingFlag();
        proxy.prepareDecodedByteBuffer();
        proxy.onVideoDecodeCallBack(7, 320, 240, 2);
        idle();
        // 6002 is asserted with no idle after this call, so it must reach the listener during
        // setCameraIndex itself.
        video.setCameraIndex(5);
        assertEquals(Arrays.asList(5002, 6002), events);

        // 11000 (the engine's kVideoSdkDisplayAutoFleshFull) switches the display filter.
        backRenderer.onSurfaceCreated(null, null);
        proxy.onMsgCallBack(12);
        idle();
        // The new filter is checked only after a draw, the point at which the renderer is expected
        // to have taken it up.
        backRenderer.onDrawFrame(null);
        assertTrue(ReflectionHelpers.getField(backRenderer, "mFilter") instanceof DispAutoFleshFullFilter);

        video.setVideoStatusListener(null);
        video.unbind();
    }
}
