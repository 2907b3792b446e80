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
            GlobalLayoutListener globalLayoutListener = new GlobalLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            return spanCount;
        }
        Context context = recyclerView.getContext();
        boolean isWide = ScreenUtils.isWide(context);

        if (isWide) {
            int coWidth = recyclerView.getWidth();
            // The reference width divided by the given span count gives the wanted column width.
            int coColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            int coHiddenSpan;
            int coStartSpans = spanCount;
            int coPreviousDiff = Integer.MAX_VALUE;
            int coTrackDiffMin = Integer.MAX_VALUE, coTrackSpanMin = spanCount;
            // Tries from spanCount up to spanCount + 8 and stops once the difference grows, so the
            // result is never below the given count. Example: with a reference width of 1200 and
            // spanCount 4, the wanted column is 300. A view 1600 wide gives columns of 400, 320
            // and 266 for 4, 5 and 6 spans, so 5 is returned.
            for (int i = 0, coTimes = 9; i < coTimes; i++) {
                int coTrackSpan = i + coStartSpans;
                coHiddenSpan = coWidth / coTrackSpan;
                int coTrackDiff = Math.abs(coHiddenSpan - coColumnWidth);
                 if (coTrackDiff < coTrackDiffMin) {
                    // We still have a new minimum.
                    coTrackSpanMin = coTrackSpan;
                    coTrackDiffMin = coTrackDiff;
                } else if (coTrackDiff > coPreviousDiff) {
                    // Stop when the differences start to go up.
                    return coTrackSpanMin;
                }
                coPreviousDiff = coTrackDiff;
            }

            // This span count produces the column width closest to the reference.
            return coTrackSpanMin;
        }
        recyclerView.getWidth();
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
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            // This cast requires the view's layout manager to be a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int spanCount1 = calculateSpanCount(spanCount);
            gridLayoutManager.setSpanCount(spanCount1);
        }

    }
}
