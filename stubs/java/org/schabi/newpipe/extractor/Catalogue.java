// Data of the stream extractor stand-ins (not part of the library): the catalogue they search, page and play.
package org.schabi.newpipe.extractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** Reads catalogue.tsv: id, title, channel, duration (s), views, upload date, comma-separated playlists. */
public final class Catalogue {
    public static final class Entry {
        public final String id;
        public final StreamInfoItem item;
        public final Set<String> playlists;

        Entry(String id, StreamInfoItem item, Set<String> playlists) {
            this.id = id;
            this.item = item;
            this.playlists = playlists;
        }
    }

    private Catalogue() {
    }

    /** Base url of the media/thumbnail server. */
    public static String base() {
        return "http://localhost:18765";
    }

    /** Last path segment of a url, without query or fragment. */
    public static String lastSegment(String url) {
        String path = url == null ? "" : url.replaceAll("[?#].*$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static List<Entry> load() throws IOException, ParsingException {
        InputStream in = ServiceList.class.getResourceAsStream("catalogue.tsv");
        if (in == null) {
            throw new IOException("catalogue.tsv not found");
        }
        String base = base();
        List<Entry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f.length != 7) {
                    throw new ParsingException("Bad catalogue line: " + line);
                }
                try {
                    String id = f[0];
                    StreamInfoItem item = new StreamInfoItem(f[1], "https://www.youtube.com/watch?v=" + id,
                            base + "/thumb/" + id + ".jpg", Long.parseLong(f[3]), f[5], f[2], Long.parseLong(f[4]));
                    Set<String> playlists = new HashSet<>();
                    for (String p : f[6].split(",")) {
                        if (!p.isBlank()) {
                            playlists.add(p.trim());
                        }
                    }
                    entries.add(new Entry(id, item, playlists));
                } catch (NumberFormatException e) {
                    throw new ParsingException("Bad number in catalogue line: " + line, e);
                }
            }
        }
        return entries;
    }
}
