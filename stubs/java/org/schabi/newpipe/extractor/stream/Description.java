// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

public class Description implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final Description EMPTY_DESCRIPTION = new Description();

    private Description() {
    }
}
