// Stand-in for the DivKit library written for this project: only the members this app calls.
package com.yandex.div.core.images;

public interface DivImageLoader {
    LoadReference loadImage(String imageUrl, DivImageDownloadCallback callback);

    LoadReference loadImageBytes(String imageUrl, DivImageDownloadCallback callback);
}
