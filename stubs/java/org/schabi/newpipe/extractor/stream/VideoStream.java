// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class VideoStream extends Stream {
    private static final long serialVersionUID = 1L;
    private final String resolution;
    private final boolean videoOnly;

    public VideoStream(String url, MediaFormat format, String resolution, boolean videoOnly) {
        super(url, format);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    /** Resolution label, e.g. "720p". */
    public String getResolution() {
        return resolution;
    }

    /** True when the stream has no audio. */
    public boolean isVideoOnly() {
        return videoOnly;
    }
}
