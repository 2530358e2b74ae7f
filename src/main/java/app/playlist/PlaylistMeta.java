/*
 * Supplies fixed fallback playlist metadata, an empty description and the NORMAL type, without
 * reading the extractor argument.
 */
package app.playlist;

import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo.PlaylistType;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItemExtractor;
import org.schabi.newpipe.extractor.stream.Description;

/**
 * Default playlist metadata for a {@link PlaylistInfoItemExtractor}.
 */
public final class PlaylistMeta {

    public static Description getDescription(PlaylistInfoItemExtractor extractor)
            throws ParsingException {
        // Returns a shared constant and parses nothing, so the declared ParsingException cannot
        // arise here.
        return Description.EMPTY_DESCRIPTION;
    }

    public static PlaylistType getPlaylistType(PlaylistInfoItemExtractor extractor)
            throws ParsingException {
        return PlaylistType.NORMAL;
    }
}
