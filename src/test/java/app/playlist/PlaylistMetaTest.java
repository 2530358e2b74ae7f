/*
 * Checks that PlaylistMeta gives the empty description and the NORMAL playlist type for any
 * playlist item extractor, here an anonymous one with no overrides.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo.PlaylistType;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItemExtractor;
import org.schabi.newpipe.extractor.stream.Description;

public class PlaylistMetaTest {

    @Test
    public void descriptionIsEmptyForAnyExtractor() throws Exception {
        PlaylistInfoItemExtractor extractor = new PlaylistInfoItemExtractor() { };

        // assertSame requires the shared EMPTY_DESCRIPTION instance itself, not an equal copy.
        assertSame(Description.EMPTY_DESCRIPTION, PlaylistMeta.getDescription(extractor));
    }

    @Test
    public void playlistTypeIsNormalForAnyExtractor() throws Exception {
        // The result must not depend on the extractor given.
        assertEquals(PlaylistType.NORMAL, PlaylistMeta.getPlaylistType(new PlaylistInfoItemExtractor() { }));
    }
}
