package com.elrizo.bobmarley;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on wide screens, raises the span count by up to eight so
 * that the width of a column comes as close as possible to a reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the view only while attached. After detaching it is cleared, and calculateSpanCount
     * then returns the given count.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * The count given to the constructor, where every search starts, so that attaching again
     * does not start from a count that an earlier search raised.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Calculates the span count for the attached {@link RecyclerView}. If the view has not
     * been laid out yet, the calculation is repeated after the next global layout and the
     * given span count is returned meanwhile.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // A new listener is registered on every call made while the width is still zero. Each
            // one removes itself after its first call.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        boolean isWide = ScreenUtils.isWide(context);

        if (isWide) {
            int width = recyclerView.getWidth();
            // The reference width divided by the given span count gives the wanted column width.
            int wantedColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            int columnWidth;
            int startSpans = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE, bestSpan = spanCount;
            // Tries from spanCount up to spanCount + 8 and stops once the difference grows, so the
            // result is never below the given count. Example: with a reference width of 1200 and
            // spanCount 4, the wanted column is 300. A view 1600 wide gives columns of 400, 320
            // and 266 for 4, 5 and 6 spans, so 5 is returned.
            for (int i = 0, tries = 9; i < tries; i++) {
                int span = i + startSpans;
                columnWidth = width / span;
                int diff = Math.abs(columnWidth - wantedColumnWidth);
                 if (diff < bestDiff) {
                    // We still have a new minimum.
                    bestSpan = span;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    // Stop when the differences start to go up.
                    return bestSpan;
                }
                previousDiff = diff;
            }

            // This span count produces the column width closest to the reference.
            return bestSpan;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
     }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Recalculates the span count once the {@link RecyclerView} has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;

            // Remove the GlobalLayoutListener, so that it doesn't fire again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This cast requires the view's layout manager to be a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }

    }
}
