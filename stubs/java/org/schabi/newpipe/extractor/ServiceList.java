// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import java.util.Collections;
import java.util.List;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService(0);

    private ServiceList() {
    }

    public static List<StreamingService> all() {
        // Only YouTube; the library lists all services.
        return Collections.singletonList(YouTube);
    }
}
