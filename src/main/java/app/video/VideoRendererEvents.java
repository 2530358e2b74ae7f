/*
 * Provides a no-op handler for a video format event that never touches the listener or the format.
 */
package app.video;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class VideoRendererEvents {

    @Deprecated
    public static void ignoreVideoFormat(final VideoRendererEventListener listener, final Format format) {
        // Intentionally does nothing.
    }
}
