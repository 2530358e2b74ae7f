// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamExtractor {
    private final String id;
    private boolean fetched;

    public StreamExtractor(String url) {
        this.id = idOf(url);
    }

    private static String idOf(String url) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q >= 0) {
            for (String param : url.substring(q + 1).split("[&#]")) {
                if (param.startsWith("v=")) {
                    return param.substring(2);
                }
            }
        }
        return Catalogue.lastSegment(url);
    }

    /** Checks that the stream is in the catalogue. */
    public void fetchPage() throws IOException, ExtractionException {
        for (Catalogue.Entry entry : Catalogue.load()) {
            if (entry.id.equals(id)) {
                fetched = true;
                return;
            }
        }
        throw new ExtractionException("Unknown stream: " + id);
    }

    public List<AudioStream> getAudioStreams() throws IOException, ExtractionException {
        String media = media();
        // Always these fixed urls, without the bitrate or itag data the library reports.
        return List.of(new AudioStream(media + ".m4a", MediaFormat.M4A),
                new AudioStream(media + ".webm", MediaFormat.WEBM));
    }

    public List<VideoStream> getVideoStreams() throws IOException, ExtractionException {
        String media = media();
        return List.of(new VideoStream(media + "-360p.mp4", MediaFormat.MP4, "360p", false),
                new VideoStream(media + "-720p.mp4", MediaFormat.MP4, "720p", false),
                new VideoStream(media + "-1080p.mp4", MediaFormat.MP4, "1080p", true));
    }

    private String media() throws IOException, ExtractionException {
        // Fetches on demand; the library's getAudioStreams and getVideoStreams throw
        // IllegalStateException unless fetchPage ran first.
        if (!fetched) {
            fetchPage();
        }
        return Catalogue.base() + "/media/" + id;
    }
}
