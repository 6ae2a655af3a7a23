/*
 * Checks that ColumnGridLayoutManager, built with 3 spans, widens to 5 spans on a 1920 px
 * landscape view and keeps 3 in portrait. It also checks that when the manager is attached before
 * the view has a width, it keeps 3 until the first layout pass. laidOutView makes an activity,
 * sets a RecyclerView as its content and idles, so the view is measured before any manager is set.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A 1920 x 1080 px display (mdpi, so dp are pixels), the RecyclerView filling its width.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView laidOutView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view);
        // Idling runs the layout pass, so getWidth returns 1920 rather than 0 when the manager is
        // attached.
        AppTestSupport.idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeFitsTheSpansToTheWidth() {
        RecyclerView view = laidOutView();
        assertEquals(1920, view.getWidth());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);

        view.setLayoutManager(manager);

        assertEquals(5, manager.getSpanCount());
        // Detaching and reattaching must still give 5, so working out the spans again on attach
        // must not build on the earlier result.
        view.setLayoutManager(null);
        view.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheGivenSpans() {
        RecyclerView view = laidOutView();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);

        view.setLayoutManager(manager);

        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void viewWithNoWidthYetGetsItsSpansAfterTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);

        activity.setContentView(view);
        // The view has not been laid out yet, so with no width to fit, the count stays at the
        // constructor's 3.
        assertEquals(3, manager.getSpanCount());
        AppTestSupport.idle();

        // After the first layout the view is 1920 px wide, and the manager changes to the same 5
        // spans as an attach to an already measured view.
        assertEquals(5, manager.getSpanCount());
    }
}
