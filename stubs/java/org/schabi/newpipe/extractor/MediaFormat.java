// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import java.util.Locale;

public enum MediaFormat {
    M4A, MP4, WEBM;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
