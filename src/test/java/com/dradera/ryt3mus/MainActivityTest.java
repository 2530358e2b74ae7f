/*
 * Drives MainActivity under Robolectric and provides the helpers that the other test classes
 * import. waitFor polls a condition while draining the main looper. start clears the database
 * singleton, starts and resets StubServer, registers free space, sets up the three manifest
 * providers and then builds the activity, keeping its controller in a static field that each call
 * overwrites. layout measures a RecyclerView so its rows become child views. The one test here
 * checks the default query's first page, its first row and that row's thumbnail.
 */
package com.dradera.ryt3mus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import stubs.server.StubServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the condition holds (background loads post their results to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, false);
    }

    /** With clockMoves, Robolectric's clock moves on 25 ms each turn, as time passes on a device, so delayed posts run too. */
    static void waitFor(BooleanSupplier condition, boolean clockMoves) throws InterruptedException {
        // Polls at most 800 times with a 25 ms sleep each, so a condition gets about 20 seconds of
        // wall time; the final assert turns a timeout into a clear failure instead of letting the
        // loop end silently.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // idleFor advances the scheduler clock, so posts delayed by up to 25 ms become due;
            // idle only runs tasks that are already due at the current time.
            if (clockMoves) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            else shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Starts the app as Android would: the providers of its manifest first (Robolectric does not
     * start them), then MainActivity.
     */
    static ActivityController<MainActivity> controller;

    /** Each test is a fresh install: the app's database helper must not outlive the last one. */
    static void freshInstall() {
        try {
            // Clears the static singleton so that the next getInstance builds a helper on this
            // test's application; without this, a helper made in an earlier test would be reused.
            java.lang.reflect.Field db = DownloadDatabase.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field is missing or renamed, the test fails at once rather than running on
            // old state.
            throw new AssertionError(e);
        }
    }

    static MainActivity start() {
        return start(null);
    }

    static MainActivity start(Intent intent) {
        freshInstall();
        // The server is started and reset before the activity is built, because building the
        // activity issues the default query.
        StubServer.start();
        StubServer.reset();
        // the device's free space, which okdownload checks before writing
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // The providers are set up before buildActivity because the activity uses the image and
        // download libraries during its start; each authority is the application id followed by
        // the library's provider name.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dradera.ryt3mus.com.squareup.picasso");
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.dradera.ryt3mus.com.liulishuo.okdownload");
        Robolectric.setupContentProvider(SearchSuggestionProvider.class, SearchSuggestionProvider.AUTHORITY);
        // setup drives the activity through create, start, resume and visible; the static
        // controller lets later tests deliver newIntent to the same activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Lays the list out on a phone-sized screen so its rows exist as views. */
    static void layout(RecyclerView list) {
        // EXACTLY specs of 1080 by 1920 pixels force that size whatever the list asks for, so
        // every row that fits on screen is bound and attached as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void startShowsTheDefaultQueryRows() throws Exception {
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.search_list);
        // The wait is for any non-empty count rather than exactly 19, so a wrong count fails on
        // the assert below instead of timing out.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // the catalogue's 19 "music" titles fit the first page of 20
        assertEquals(19, list.getAdapter().getItemCount());
        layout(list);
        // what the screen holds, for the README's start command
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            System.out.println(((TextView) r.findViewById(R.id.row_title)).getText() + " | " + ((TextView) r.findViewById(R.id.row_duration)).getText());
        }
        // Child 0 is adapter position 0 because the list has not been scrolled.
        View row = list.getChildAt(0);
        assertEquals("Relaxing Piano Music for Study", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("1:00:25", ((TextView) row.findViewById(R.id.row_duration)).getText().toString());
        assertEquals("music", activity.getTitle().toString());
        // the row's thumbnail is the stand-in's 120x90 image
        ImageView thumbnail = row.findViewById(R.id.row_thumbnail);
        // Picasso hands finished images to the main thread in a batch 200 ms later, so the clock must move on
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 120, true);
    }
}
