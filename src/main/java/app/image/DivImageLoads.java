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
            final DivImageLoader d,
            @NonNull final String u,
            @NonNull final DivImageDownloadCallback c,
            final int i
    ) {
        return d.loadImage(u, c);
    }

    /**
     * Same as startImageLoad, but for bytes; i is ignored and the loader's reference is returned.
     */
    @NonNull
    public static LoadReference startImageBytesLoad(
            final DivImageLoader d,
            @NonNull final String u,
            @NonNull final DivImageDownloadCallback c,
            final int i
    ) {
        return d.loadImageBytes(u, c);
    }
}
