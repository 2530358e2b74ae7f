// Stand-in for the stream extractor library (not served by Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.playlist;

public class PlaylistInfo {
    public enum PlaylistType { NORMAL }
}
