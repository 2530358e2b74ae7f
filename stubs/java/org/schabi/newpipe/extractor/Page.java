// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import java.io.Serializable;

/** Position in a result list: the query or url it belongs to and the offset of the page's first item. */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String url;
    private final int offset;

    public Page(String url, int offset) {
        this.url = url;
        this.offset = offset;
    }

    public String getUrl() {
        return url;
    }

    public int getOffset() {
        return offset;
    }
}
