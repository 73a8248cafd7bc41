/*
 * Lays a RecyclerView out as a grid whose column count is recomputed from the view's width each
 * time the manager is attached. On tablets it tries up to nine counts, starting at the count given
 * at construction, and keeps the one whose column width is closest to the smallest screen width
 * divided by that count; phones keep the given count. If the view has no width yet, a one-shot
 * global layout listener recomputes after layout.
 */
package com.evdevia.mamoon1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Copy of the span count most recently set through setSpanCount.
     */
    protected int spanCount;
    /** The count given at construction, the default for every recomputation. */
    private final int defaultSpanCount;
    /**
     * Weak, so the manager does not keep the view alive; it is empty before attach and after
     * detach, and computeSpanCount then returns the default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    final protected int computeSpanCount(int defaultSpanCount) {
        RecyclerView recycler = this.recyclerRef.get();
        if (recycler == null) {
            return defaultSpanCount;
        }

        int currentWidth = recycler.getWidth();
        if (currentWidth == 0) {
            // Width 0 means the view has not been laid out yet, so the default is used for now and
            // the listener corrects it after layout.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recycler));
            return defaultSpanCount;
        } else {
            final Context context = recycler.getContext();
            if (DisplayUtils.isTablet(context)) {
                // Tablet
                currentWidth = recycler.getWidth();

                // try up to 9 column counts from the default and keep the one whose
                // column width is closest to the sizing width
                int sizingpx = DisplayUtils.getSmallestWidth(context) / defaultSpanCount;
                // Example: smallest width 1200 and a default of 3 give sizingpx 400; at width
                // 1800, counts 3, 4, 5 and 6 give diffs 200, 50, 40 and 100, so the search stops
                // at 6 and returns 5.
                int extra = 0;
                int closestDiff = Integer.MAX_VALUE;
                int spanCount = defaultSpanCount;
                int previousDiff = Integer.MAX_VALUE;
                while (extra < 9) {
                    int count = defaultSpanCount + extra;
                    // Integer division, so the column width is rounded down before it is compared.
                    int diff = Math.abs((currentWidth / count) - sizingpx);
                    if (diff < closestDiff) {
                        spanCount = count;
                        closestDiff = diff;
                    } else if (diff > previousDiff) {
                        return spanCount;
                    }
                    extra++;
                    previousDiff = diff;
                }
                return spanCount;
            } else {
                currentWidth = recycler.getWidth();
                // phones keep the default span count
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        // The view is stored first so that computeSpanCount can measure it.
        this.recyclerRef = new WeakReference<RecyclerView>(recycler);
        // The given count serves as the default for the recomputation.
        this.setSpanCount(this.computeSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler viewRecycler) {
        super.onDetachedFromWindow(recycler, viewRecycler);
        // Drops the view so that a later computation falls back to the default.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the superclass value.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs only once; the old method name is used
            // below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

}
