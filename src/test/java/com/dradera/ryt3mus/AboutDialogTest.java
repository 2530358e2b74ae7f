/*
 * Drives AboutDialog on a started MainActivity and reads its views through the about_list layout.
 * One test checks the text row and that a moved converter row keeps its new place. Two tests click
 * the update button while StubServer answers with a newer or the same version. The last stores a
 * notice in preferences and checks that the notice shows until the neutral button dismisses it.
 * start, layout and waitFor come from MainActivityTest.
 */
package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.MainActivityTest.layout;
import static com.dradera.ryt3mus.MainActivityTest.start;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    /** Opens the dialog the way the settings' information row does. */
    private static LinearLayout about(MainActivity activity) {
        new AboutDialog(activity);
        // Running the posted main-loop work first makes sure the dialog is built before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.about_list);
    }

    private static Button updateButton(LinearLayout about) {
        // The update button is expected as the last child of the list.
        return (Button) about.getChildAt(about.getChildCount() - 1);
    }

    @Test
    public void textRowsAndADraggedRowStaysMoved() throws Exception {
        MainActivity activity = start();
        LinearLayout about = about(activity);
        assertEquals(activity.getString(2131952238), ((TextView) about.getChildAt(0)).getText().toString());
        RecyclerView rows = (RecyclerView) about.getChildAt(1);
        // Laying out the rows creates the view holders that findViewHolderForAdapterPosition
        // returns.
        layout(rows);
        // One row per converter index.
        assertEquals(DownloadTask.CONVERTER_COUNT, rows.getAdapter().getItemCount());
        String first = ((TextView) rows.findViewHolderForAdapterPosition(0).itemView).getText().toString();
        assertTrue(first.startsWith("Converter 0"));
        // the drag manager reports a drop of row 0 at position 2
        SettingsAdapter adapter = (SettingsAdapter) com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.findWrappedAdapter(rows.getAdapter(), SettingsAdapter.class);
        // Stands in for a finished drag by calling the move callback directly.
        adapter.onMoveItem(0, 2);
        // Notifying through the outer adapter makes the RecyclerView rebind every row.
        rows.getAdapter().notifyDataSetChanged();
        layout(rows);
        // Moving 0 to 2 shifts rows 1 and 2 up one place, so the old first text now sits at
        // position 2.
        assertEquals(first, ((TextView) rows.findViewHolderForAdapterPosition(2).itemView).getText().toString());
    }

    @Test
    public void updateCheckFindsANewerVersionAndOpensItsLink() throws Exception {
        MainActivity activity = start();
        Button update = updateButton(about(activity));
        update.performClick();
        // onLoading has already run, so the button shows its checking state before the result
        // arrives.
        assertEquals("Checking…", update.getText().toString());
        assertFalse(update.isEnabled());
        // Polls until the background check posts its result to the main thread.
        waitFor(() -> "Update".contentEquals(update.getText()));
        assertTrue(update.isEnabled());
        update.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The second click opens the link resource in a view intent.
        assertEquals(activity.getString(2131952214), view.getDataString());
        // The check has stored the availability flag as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(2131951689), false));
    }

    @Test
    public void theSameVersionGivesTheNoUpdateLabel() throws Exception {
        MainActivity activity = start();
        // Same code as the installed 506, so 506 > 506 is false and no update is reported.
        StubServer.setLatestVersion("4.9.95", 506);
        Button update = updateButton(about(activity));
        update.performClick();
        waitFor(() -> "No update available".contentEquals(update.getText()));
        assertFalse(update.isEnabled());
    }

    @Test
    public void aStoredNoticeShowsUntilDismissed() throws Exception {
        MainActivity activity = start();
        // commit writes at once, so the dialog built next reads these values.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(2131951689), true).putInt(activity.getString(2131951908), 507)
                .putString(activity.getString(2131951711), "4.9.96").commit();
        LinearLayout about = about(activity);
        // The notice adds one row to the three that are always there.
        assertEquals(4, about.getChildCount());
        TextView notice = (TextView) about.getChildAt(2);
        // Installed name and code, then the stored latest name and code.
        assertEquals("Version/ 4.9.95 (506) Latest/ 4.9.96 (507)", notice.getText().toString());
        // readable: the small text appearance sets the size
        assertTrue(notice.getTextSize() < 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button dismisses the notice.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showsNotice());
        // Reopened after dismissal, the dialog is back to three rows, with no notice.
        assertEquals(3, about(activity).getChildCount());
    }
}
