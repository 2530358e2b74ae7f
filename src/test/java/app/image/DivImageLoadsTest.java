/*
 * Checks that DivImageLoads.startImageLoad and startImageBytesLoad each pass the url and callback
 * to the matching DivImageLoader method, and return that method's LoadReference unchanged. A
 * recording loader keeps the method name, url and callback of its last call and returns one fixed
 * reference, so identity checks prove the forwarding. The trailing int argument is passed but not
 * checked.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.yandex.div.core.images.DivImageDownloadCallback;
import com.yandex.div.core.images.DivImageLoader;
import com.yandex.div.core.images.LoadReference;

import org.junit.Test;

public class DivImageLoadsTest {

    /** A loader as a library caller would write it: records what it got, returns its own reference. */
    private static final class RecordingLoader implements DivImageLoader {
        /**
         * One fixed, empty reference; assertSame compares the returned value against this
         * instance.
         */
        final LoadReference reference = () -> { };
        String method;
        String url;
        DivImageDownloadCallback callback;

        @Override
        public LoadReference loadImage(String imageUrl, DivImageDownloadCallback callback) {
            return record("loadImage", imageUrl, callback);
        }

        @Override
        public LoadReference loadImageBytes(String imageUrl, DivImageDownloadCallback callback) {
            return record("loadImageBytes", imageUrl, callback);
        }

        /**
         * Both loader methods route here and overwrite the fields, so only the last call can be
         * seen.
         */
        private LoadReference record(String method, String imageUrl, DivImageDownloadCallback callback) {
            this.method = method;
            this.url = imageUrl;
            this.callback = callback;
            return reference;
        }
    }

    /**
     * Needs no overrides; only its identity is checked.
     */
    private final DivImageDownloadCallback callback = new DivImageDownloadCallback() { };

    @Test
    public void startImageLoadReturnsLoadImageResult() {
        RecordingLoader loader = new RecordingLoader();

        LoadReference result = DivImageLoads.startImageLoad(loader, "https://example.com/a.png", callback, 42);

        assertSame(loader.reference, result);
        // The method name shows which entry point ran, since both return the same reference.
        assertEquals("loadImage", loader.method);
        assertEquals("https://example.com/a.png", loader.url);
        assertSame(callback, loader.callback);
    }

    @Test
    public void startImageBytesLoadReturnsLoadImageBytesResult() {
        RecordingLoader loader = new RecordingLoader();

        LoadReference result = DivImageLoads.startImageBytesLoad(loader, "https://example.com/b.gif", callback, 7);

        assertSame(loader.reference, result);
        assertEquals("loadImageBytes", loader.method);
        assertEquals("https://example.com/b.gif", loader.url);
        assertSame(callback, loader.callback);
    }
}
