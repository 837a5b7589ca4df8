/*
 * Adapts a grid's column count to the RecyclerView it is attached to. On attach, computeSpanCount
 * may widen the requested count on large screens so that each column's width lands near a
 * preferred width derived from the screen's reference width. If the view has not been measured
 * yet, a one-shot global layout listener repeats the computation after layout. The requested count
 * stays in the spanCount field, while the adjusted count goes straight to the superclass setter so
 * it never overwrites that field.
 */
package com.elratec.laguthomasaryaoffline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Fires once after the next layout pass: it unregisters itself first, then applies a count
     * recomputed from the now-measured view.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // The removal method was renamed at Jelly Bean, and older platforms only have the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The superclass setter is used so the requested count in spanCount stays untouched.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Held weakly so the manager does not keep a detached view alive; a null referent makes
     * computeSpanCount return the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    // Tries up to 9 span counts from the expected one upwards and picks the one whose
    // column width is closest to the preferred column width.
    protected final int computeSpanCount(int expectedSpanCount)
    {
        int actualWidth, prefColumnWidth;

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
        {
            return expectedSpanCount;
        }

        // A width of 0 means the view is not laid out yet, so the listener retries the computation
        // after layout.
        if ((actualWidth = recyclerView.getWidth()) == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));

            return expectedSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context))
        {
            // expectedSpanCount must be positive here, since it divides the reference width.
            prefColumnWidth = ScreenUtils.getReferenceWidth(context) / expectedSpanCount;

            int bestSpanCount = expectedSpanCount;
            int minSpanDiff = Integer.MAX_VALUE;
            int prevSpanDiff = minSpanDiff;

            // Stops at the first diff larger than the one before it. Example: reference 1200 and
            // expected 3 give a preferred width of 400; on a width of 1800, candidates 3, 4, 5 and
            // 6 give widths 600, 450, 360 and 300 and diffs 200, 50, 40 and 100, so the loop
            // breaks at 6 and returns 5.
            for (int options = 0; options < 9; ++options)
            {
                int candidateSpanCount = expectedSpanCount + options;
                int candidateSpanWidth = (actualWidth / candidateSpanCount);
                int diff = Math.abs(candidateSpanWidth - prefColumnWidth);

                if (diff < minSpanDiff)
                {
                    minSpanDiff = diff;
                    bestSpanCount = candidateSpanCount;
                }
                else if (diff > prevSpanDiff)
                {
                    break;
                }

                prevSpanDiff = diff;
            }

            return bestSpanCount;
        }
        else
        {
            actualWidth = recyclerView.getWidth();
        }

        return expectedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so any later computation falls back to the requested count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Kept so the recompute on attach and after layout starts from the count asked for, not
        // from a widened one.
        this.spanCount = spanCount;
    }
}
