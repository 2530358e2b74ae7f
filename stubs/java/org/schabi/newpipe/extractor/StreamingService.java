// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class StreamingService {
    private final int id;

    public StreamingService(int id) {
        this.id = id;
    }

    public int getServiceId() {
        return id;
    }

    public SearchExtractor getSearchExtractor(String query) throws ExtractionException {
        return new SearchExtractor(query);
    }

    /**
     * This and getStreamExtractor take any url; the library throws ParsingException for
     * unrecognised ones.
     */
    public PlaylistExtractor getPlaylistExtractor(String url) throws ExtractionException {
        return new PlaylistExtractor(url);
    }

    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        return new StreamExtractor(url);
    }
}
