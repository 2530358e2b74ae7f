// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import java.io.Serializable;

public abstract class InfoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum InfoType { STREAM }

    private final InfoType type;

    protected InfoItem(InfoType type) {
        this.type = type;
    }

    public InfoType getInfoType() {
        return type;
    }
}
