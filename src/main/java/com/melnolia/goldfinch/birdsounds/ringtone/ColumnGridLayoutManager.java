/*
 * A GridLayoutManager that, in landscape, raises the column count so each column's width stays
 * near the cell size the base count gives on the screen's smallest width. On attach it keeps a
 * weak reference to the RecyclerView and recomputes the span count. If the view has no width yet,
 * a one-shot layout listener repeats the computation after layout. Computed counts go straight to
 * the superclass, so the caller's base count is kept.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds null while detached, so computeSpanCount returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The base span count: the setSpanCount override records each count a caller sets, while the
     * computed landscape count goes to super.setSpanCount alone.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // Recomputes the span count once the view has been laid out
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once; older platforms only offer
            // the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly so the computed count does not overwrite the stored
            // base count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // A zero width means layout has not happened yet, so the base count is used until the
            // listener runs.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return defaultSpanCount;
        }
        else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                int bestSpanCount = defaultSpanCount;
                // At most nine candidate counts are tried, from the base count upward.
                int maxSpanCount = defaultSpanCount + 8;
                int minDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;

                int viewWidth = recyclerView.getWidth();
                // Target column width, e.g. a smallest width of 1080 px with base 3 gives 360 px.
                int imageSizePx = (ScreenUtils.getSmallestScreenWidth(context) / defaultSpanCount);
                // With width 1920 and target 360: i=3 gives diff 280, i=4 gives 120, i=5 gives 24,
                // and i=6 gives 40, which is larger than the previous diff, so the loop returns 5.
                for (int i = bestSpanCount; i <= maxSpanCount; i++) {
                    int colSize = (viewWidth / i);
                    int diff = Math.abs(colSize - imageSizePx);
                    if (diff < minDiff) {
                        minDiff = diff;
                        bestSpanCount = i;
                    }
                    // Acceptable result is the point where difference between current column width and actual
                    // gets larger as span count gets larger.
                    else if (diff > prevDiff) {
                        return bestSpanCount;
                    }
                    prevDiff = diff;
                }
                return bestSpanCount;
            }
            else {
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recomputes now that the view is known.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Records the caller's count as the base for later landscape computations.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
