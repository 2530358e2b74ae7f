// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class AudioStream extends Stream {
    private static final long serialVersionUID = 1L;

    public AudioStream(String url, MediaFormat format) {
        super(url, format);
    }
}
