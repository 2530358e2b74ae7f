/*
 * Checks that DownloadDatabase writes and reads two kinds of records. The first kind is pending
 * audio and video paths per video id. The second is item records for interrupted transfers. Each
 * value is written through the singleton and read back through a different query, so the writing
 * and reading calls must agree on columns and flags.
 */
package com.dradera.ryt3mus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    @Test
    public void pendingAndItemRecordsAreWrittenAndRead() {
        // The counts below assume no records exist yet, hence the reset first.
        MainActivityTest.freshInstall();
        DownloadDatabase db = DownloadDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.savePendingAudio("a1", "/music/a1.mp3", "First");
        db.savePendingVideo("a1", "/video/a1.mp4", "First");
        db.savePendingAudio("b2", "/music/b2.mp3", "Second");
        assertArrayEquals(new boolean[]{true, true}, db.hasPendingPaths("a1"));
        assertArrayEquals(new boolean[]{true, false}, db.hasPendingPaths("b2"));
        assertArrayEquals(new boolean[]{false, false}, db.hasPendingPaths("zz"));
        assertArrayEquals(new String[]{"/music/a1.mp3", "/video/a1.mp4"}, db.getPendingPaths("a1"));
        // Three rows: a1 audio, a1 video and b2 audio; each stored path counts as its own pending
        // item.
        assertEquals(3, db.getPendingItems().size());

        // a broken audio transfer (is-audio flag 1) at 40 %
        db.saveItem("c3", "/music/c3.mp3", "Third", 1, 1000, 400, "http://x/c3", "http://x/c3.jpg");
        ArrayList<DownloadItem> broken = db.getItems();
        assertEquals(1, broken.size());
        assertTrue(broken.get(0).isBroken);
        // Progress comes from the two sizes: 400 of 1000 gives 40.
        assertEquals(40, broken.get(0).progress);
        assertEquals("/music/c3.mp3", broken.get(0).filePath);
        assertEquals("/music/c3.mp3", db.getItem("c3", 1).filePath);

        // a broken video transfer (flag 0): its link is the mp4 link
        db.saveItem("d4", "/video/d4.mp4", "Fourth", 0, 1000, 400, "http://x/d4.mp4", "http://x/d4.jpg");
        assertEquals("http://x/d4.mp4", db.getItem("d4", 0).directLinkToMp4);

        DownloadItem item = new DownloadItem("c3");
        // Fills the given item from its record and deletes that record, so the lookup below
        // returns null.
        db.loadAndRemoveItem(item);
        assertEquals("http://x/c3", item.directLinkToMp3);
        assertNull(db.getItem("c3", 1));

        // Clearing the audio path of a1 leaves its video path in place.
        assertTrue(db.clearPendingAudio("a1"));
        assertArrayEquals(new boolean[]{false, true}, db.hasPendingPaths("a1"));
    }
}
