// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import java.io.Serializable;

/** Position in a result list: the offset of the page's first item. */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * An index; the library's Page holds a url.
     */
    private final int offset;

    public Page(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
