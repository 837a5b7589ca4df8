/*
 * Checks the column count that ColumnGridLayoutManager settles on for screens set through
 * Robolectric qualifiers. Each test attaches a RecyclerView carrying the manager to a fresh
 * activity, once or several times, and reads the span count back.
 */
package com.elratec.laguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * Each pass first swaps in a plain View so that the RecyclerView is detached, then attaches it
     * again. Idling the main looper lets the attach and layout work finish before the next pass or
     * the final read.
     */
    private static int spanCountInActivity(int spanCount, int attachments)
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
        for (int i = 0; i < attachments; ++i)
        {
            activity.setContentView(new View(activity));
            activity.setContentView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count is read through getLayoutManager(), so it is the one the attached view
        // actually holds.
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    // The class comment's example: reference width 1200, actual width 1600, 3 asked for, 4 given.
    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void aLargeScreenTurnedSidewaysGetsMoreColumns()
    {
        // On a 1600dp wide landscape screen a request for 3 columns gives 4.
        assertEquals(4, spanCountInActivity(3, 1));
        // Attached again, the view keeps the count worked out from the 3 asked for.
        assertEquals(4, spanCountInActivity(3, 3));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-normal-port-mdpi")
    public void aNormalScreenKeepsTheColumnsAskedFor()
    {
        // On a 411dp wide portrait phone no change is made, so 3 stays 3.
        assertEquals(3, spanCountInActivity(3, 1));
    }
}
