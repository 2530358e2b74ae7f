// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Catalogue streams whose title or channel contains every word of the query (case-insensitive). */
public class SearchExtractor extends ListExtractor<InfoItem> {
    private final String query;

    public SearchExtractor(String query) {
        this.query = query;
    }

    @Override
    protected List<InfoItem> load() throws IOException, ExtractionException {
        List<InfoItem> result = new ArrayList<>();
        if (query == null || query.isBlank()) {
            return result;
        }
        // Local substring matching over the catalogue, read afresh by each load, where the library
        // sends the query to the service.
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (Catalogue.Entry entry : Catalogue.load()) {
            String text = (entry.item.getName() + " " + entry.item.getUploaderName()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                result.add(entry.item);
            }
        }
        return result;
    }
}
