// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Pages through a list of items in pages of {@link #PAGE_SIZE}. */
public abstract class ListExtractor<T> {
    public static final int PAGE_SIZE = 20;
    private List<T> items;

    /** All items of the list, in order. */
    protected abstract List<T> load() throws IOException, ExtractionException;

    /** Loads the list. */
    public void fetchPage() throws IOException, ExtractionException {
        items = load();
    }

    public InfoItemsPage<T> getInitialPage() throws IOException, ExtractionException {
        return getPage(new Page(0));
    }

    /** Page starting at the page's offset. */
    public InfoItemsPage<T> getPage(Page page) throws IOException, ExtractionException {
        if (page == null) {
            throw new ExtractionException("No page given");
        }
        if (items == null) {
            fetchPage();
        }
        // Pages are slices of one list loaded once per extractor, where the library requests each
        // page from the service; an offset past the end gives an empty last page.
        int from = Math.max(0, Math.min(page.getOffset(), items.size()));
        int to = Math.min(from + PAGE_SIZE, items.size());
        Page next = to < items.size() ? new Page(to) : null;
        return new InfoItemsPage<>(new ArrayList<>(items.subList(from, to)), next);
    }

    public static class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        /** Next page, or null when there is none. */
        public Page getNextPage() {
            return nextPage;
        }

        public boolean hasNextPage() {
            return nextPage != null;
        }
    }
}
