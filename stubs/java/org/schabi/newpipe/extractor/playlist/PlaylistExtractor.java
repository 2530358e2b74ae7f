// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** Catalogue streams listed in the playlist named by the url's last path segment. */
public class PlaylistExtractor extends ListExtractor<StreamInfoItem> {
    private final String name;

    public PlaylistExtractor(String url) {
        this.name = Catalogue.lastSegment(url);
    }

    @Override
    protected List<StreamInfoItem> load() throws IOException, ExtractionException {
        List<StreamInfoItem> result = new ArrayList<>();
        // Reads the bundled catalogue on every load, where the library fetches the playlist from
        // the service.
        for (Catalogue.Entry entry : Catalogue.load()) {
            if (entry.playlists.contains(name)) {
                result.add(entry.item);
            }
        }
        if (result.isEmpty()) {
            throw new ExtractionException("Unknown playlist: " + name);
        }
        return result;
    }
}
