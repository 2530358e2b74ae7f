// Stand-in for the DivKit library written for this project: only the members this app calls.
package com.yandex.div.core.images;

public interface LoadReference {
    void cancel();
}
