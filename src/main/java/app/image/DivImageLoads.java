package app.image;

import androidx.annotation.NonNull;

import com.yandex.div.core.images.DivImageDownloadCallback;
import com.yandex.div.core.images.DivImageLoader;
import com.yandex.div.core.images.LoadReference;

/**
 * Image loads that ignore the extra int argument.
 */
public final class DivImageLoads {

    /**
     * The int argument is dropped; only the string and callback reach loadImage.
     */
    @NonNull
    public static LoadReference startImageLoad(
            final DivImageLoader loader,
            @NonNull final String url,
            @NonNull final DivImageDownloadCallback callback,
            final int ignored
    ) {
        return loader.loadImage(url, callback);
    }

    /**
     * Same as startImageLoad, but for bytes; the int is ignored and the loader's reference is returned.
     */
    @NonNull
    public static LoadReference startImageBytesLoad(
            final DivImageLoader loader,
            @NonNull final String url,
            @NonNull final DivImageDownloadCallback callback,
            final int ignored
    ) {
        return loader.loadImageBytes(url, callback);
    }
}
