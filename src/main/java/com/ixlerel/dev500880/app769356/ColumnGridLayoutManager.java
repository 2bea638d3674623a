/*
 * A GridLayoutManager that, on wide screens, raises the column count so each column stays close to
 * the width it would have had at the base count across the full screen. The base count is the last
 * value given to setSpanCount, kept in lastSpanCount; the computed counts are applied through
 * super.setSpanCount so they never replace the base. Attaching to a RecyclerView triggers the
 * calculation. If the view has no width yet, a one-shot global-layout listener repeats it after
 * layout. The view is held weakly and cleared on detach.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int lastSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputed on every attach, always starting from the base count.
        super.setSpanCount(calculateSpanCount(lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, calculateSpanCount returns the base count, and the detached
        // view is not kept alive here.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // A count set here becomes the base for the next recalculation; the expanded counts bypass it.
        lastSpanCount = spanCount;
    }

    /**
     * Example: screen width 1200 and base 3 give a target of 400 px; with a recycler width of
     * 1800, counts 3, 4 and 5 give diffs 200, 50 and 40, each a new best, then 6 gives 100, which
     * is worse than the previous 40, so the loop stops and returns 5. On other screens the base
     * count is returned unchanged.
     */
    protected final int calculateSpanCount(final int spanCount) {
        final int spanVarianceRange = 9;
        final int initialSpanCount = spanCount;
        int maxColumnCount = initialSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        int recyclerWidth = recyclerView.getWidth();
        if (recyclerWidth == 0) {
            // not laid out yet, recalculate once the layout is done
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ColumnLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.isWideScreen(context)) {
            // get optimal column count
            int bestColumnCount = initialSpanCount;
            int bestColumnDiff = Integer.MAX_VALUE;
            int lastColumnDiff = Integer.MAX_VALUE;
            // initialSpanCount must be above zero here, or this division throws.
            int maxColumnWidth = ThemeUtils.getScreenWidth(context) / initialSpanCount;
            // check the initial span count and the next 8 span counts
            for (int i = 0; i < spanVarianceRange; i++) {
                int columnWidth = recyclerWidth / (initialSpanCount + i);
                int diffToMax = Math.abs(columnWidth - maxColumnWidth);
                if (diffToMax < bestColumnDiff) {
                    bestColumnDiff = diffToMax;
                    bestColumnCount = initialSpanCount + i;
                } else if (diffToMax > lastColumnDiff) {
                    // optimum passed, stop searching
                    break;
                }
                lastColumnDiff = diffToMax;
            }
            maxColumnCount = bestColumnCount;
        }
        return maxColumnCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name used before API 16; removing the listener
            // first keeps it to a single run.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recalculate the span count now that the view has a width
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(lastSpanCount));
        }
    }
}
