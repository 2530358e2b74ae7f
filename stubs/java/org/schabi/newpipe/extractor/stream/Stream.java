// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String url;
    private final MediaFormat format;

    protected Stream(String url, MediaFormat format) {
        this.url = url;
        this.format = format;
    }

    /** Its toString() is the lowercase format name ("m4a", "mp4", ...). */
    public MediaFormat getFormat() {
        return format;
    }

    /** Content url. */
    public String getContent() {
        return url;
    }
}
