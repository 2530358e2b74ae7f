/*
 * Receives a stream search's loading start, its result list, or a no-result notice.
 */
package com.dradera.ryt3mus;

import java.util.ArrayList;

interface StreamSearchListener {
    void onLoading(boolean loadMore);
    void onResults(ArrayList<DownloadItem> results, String languageCode);
    void onNoResults();
}
