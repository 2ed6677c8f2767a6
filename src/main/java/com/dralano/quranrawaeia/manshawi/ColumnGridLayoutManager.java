package com.dralano.quranrawaeia.manshawi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// RecyclerView GridLayoutManager that, on tablets, picks the column count whose column width
// comes closest to the screen height divided by the requested span count.
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Tracks the requested span only: computed ones go to super.setSpanCount, so every
        // recompute, on each attach, starts from the request.
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeColumnCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * columns must be above 0 on tablets because the screen height is divided by it. Example:
     * width 2000, height 1200 and columns 4 give a desired width of 300. Counts 4 to 8 give widths
     * 500, 400, 333, 285 and 250, with diffs 200, 100, 33, 15 and 50, so 7 is returned.
     */
    protected final int computeColumnCount(int columns) {
        final RecyclerView view = recyclerRef.get();
        if (view == null) return columns;
        if (view.getWidth() == 0) {
            // Width not measured yet; recompute once layout is done
            view.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(view));
            return columns;
        }
        final Context context = view.getContext();
        // Phones keep the requested count.
        if (!DisplayUtils.isTablet(context)) {
            return columns;
        }

        // Pick the column count whose width is closest to screen height / columns
        int testColumns;
        int diff;
        int newDiff = Integer.MAX_VALUE;
        int previousDiff = Integer.MAX_VALUE;
        int newColumns = columns;
        final int width = view.getWidth();
        final int height = DisplayUtils.getScreenHeight(context);
        final int desiredColumnWidth = height / columns;
        for (testColumns = 0; testColumns < 9; testColumns++) {
            // Try the given column count and up to 8 more
            final int n = columns + testColumns;
            diff = Math.abs(width / n - desiredColumnWidth);
            // An equal diff neither updates the best count nor stops the search; only a worse diff
            // ends it early.
            if (diff < newDiff) {
                newDiff = diff;
                newColumns = n;
            } else if (diff > previousDiff) {
                // Squareness worse; quit
                return newColumns;
            }
            previousDiff = diff;
        }
        return newColumns;
    }

    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the span change, which triggers another layout, does not run this
            // again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean on.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(
                    columnCount));
        }
    }
}
