// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String url;
    private final String thumbnailUrl;
    private final long duration;
    private final String uploadDate;
    private final String uploaderName;
    private final long viewCount;

    public StreamInfoItem(String name, String url, String thumbnailUrl, long duration, String uploadDate,
            String uploaderName, long viewCount) {
        super(InfoType.STREAM);
        this.name = name;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.duration = duration;
        this.uploadDate = uploadDate;
        this.uploaderName = uploaderName;
        this.viewCount = viewCount;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** Stream page url. */
    public String getUrl() {
        return url;
    }

    /** Duration in seconds. */
    public long getDuration() {
        return duration;
    }

    /** Upload date text, e.g. "2024-03-01". */
    public String getTextualUploadDate() {
        return uploadDate;
    }

    /** Channel name. */
    public String getUploaderName() {
        return uploaderName;
    }

    public long getViewCount() {
        return viewCount;
    }
}
