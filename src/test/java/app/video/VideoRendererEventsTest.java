/*
 * Checks that VideoRendererEvents.ignoreVideoFormat calls no method on the listener it is given. A
 * recording listener overrides every callback of VideoRendererEventListener and appends the
 * method's name to a list, so a call by any route, direct or through a default method, leaves a
 * trace. The test passes only if that list stays empty.
 */
package app.video;

import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoRendererEventsTest {

    /** Records the name of every listener method that is called. */
    private static final class RecordingListener implements VideoRendererEventListener {
        /**
         * Names in call order; the test expects none.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onVideoEnabled(DecoderCounters counters) { calls.add("onVideoEnabled"); }
        @Override public void onVideoDecoderInitialized(String name, long at, long took) {
            calls.add("onVideoDecoderInitialized");
        }
        /**
         * The deprecated one-argument overload is overridden too, so a call through either
         * overload is caught.
         */
        @Override @SuppressWarnings("deprecation")
        public void onVideoInputFormatChanged(Format format) { calls.add("onVideoInputFormatChanged(Format)"); }
        @Override public void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
            calls.add("onVideoInputFormatChanged(Format, DecoderReuseEvaluation)");
        }
        @Override public void onDroppedFrames(int count, long elapsedMs) { calls.add("onDroppedFrames"); }
        @Override public void onVideoFrameProcessingOffset(long totalOffsetUs, int frameCount) {
            calls.add("onVideoFrameProcessingOffset");
        }
        @Override public void onVideoSizeChanged(VideoSize size) { calls.add("onVideoSizeChanged"); }
        @Override public void onRenderedFirstFrame(Object output, long renderTimeMs) { calls.add("onRenderedFirstFrame"); }
        @Override public void onVideoDecoderReleased(String name) { calls.add("onVideoDecoderReleased"); }
        @Override public void onVideoDisabled(DecoderCounters counters) { calls.add("onVideoDisabled"); }
        @Override public void onVideoCodecError(Exception error) { calls.add("onVideoCodecError"); }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void ignoreVideoFormatLeavesListenerUntouched() {
        RecordingListener listener = new RecordingListener();
        // A 1280x720 H.264 format to hand to the method under test.
        Format format = new Format.Builder().setSampleMimeType("video/avc").setWidth(1280).setHeight(720).build();

        VideoRendererEvents.ignoreVideoFormat(listener, format);

        // The list text is the failure message, naming any callbacks that ran.
        assertTrue(listener.calls.toString(), listener.calls.isEmpty());
    }
}
