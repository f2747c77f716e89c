package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on tablets, adapts the span count to the
 * width of the {@link RecyclerView}, so that each column keeps roughly the
 * width it would have if the given span count filled the whole screen.
 * Elsewhere, the given span count is used unchanged.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    /**
     * Creates a new {@link ColumnGridLayoutManager} instance.
     *
     * @param context   {@link Context}
     * @param spanCount the desired span count. The calculated span
     *                  count is based on this.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int newSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // Nothing to do
            return newSpanCount;
        }

        // RecyclerView may not have been laid out yet, which prevents computing
        // span count
        if (recyclerView.getWidth() == 0) {
            // Until the view has a width, the given count is kept. A one-shot listener recomputes
            // the count after the first layout.
            ViewTreeObserver viewTreeObserver =
                    recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return newSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            // Calculate new span count
            int containerWidth = recyclerView.getWidth();
            // Example: screen width 1200 and span 3 give a desired width of 400. With a container
            // of 1000, span 3 gives boxes of 333 (difference 67) and span 4 gives 250 (difference
            // 150). The difference grows, so the search stops and keeps 3.
            int desiredBoxWidth =
                    ScreenUtils.getScreenWidth(context) / newSpanCount;
            int bestNewSpanCount = newSpanCount;
            int bestBoxDifference = Integer.MAX_VALUE;
            int previousBoxDifference = Integer.MAX_VALUE;
            // Try up to eight extra columns
            int maxTries = 9;
            // Only counts from newSpanCount up to newSpanCount + 8 are tried, and columns are
            // never removed.
            for (int i = 0; i < maxTries; i++) {
                int currentNewSpanCount = newSpanCount + i;
                int boxWidth = containerWidth / currentNewSpanCount;

                // newBoxDifference will hit zero at exact match
                int newBoxDifference = Math.abs(boxWidth - desiredBoxWidth);
                // On a tie the earlier, smaller count is kept.
                if (newBoxDifference < bestBoxDifference) {
                    // Found more ideal column count
                    bestNewSpanCount = currentNewSpanCount;
                    bestBoxDifference = newBoxDifference;
                } else if (newBoxDifference > previousBoxDifference) {
                    // The difference is growing again, no use iterating
                    // further
                    break;
                }
                previousBoxDifference = newBoxDifference;
            }
            newSpanCount = bestNewSpanCount;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before computeSpanCount, which reads it. It is weak, so the
        // manager does not keep a detached view alive.
        recyclerViewRef = new WeakReference<>(recyclerView);
        int newSpanCount = computeSpanCount(spanCount);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After detaching, computeSpanCount returns its argument unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This mirror lets SpanCountUpdater recompute from the latest count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so that it runs only once. The older method name is
            // needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            // This requires that the view still uses a GridLayoutManager, otherwise the cast
            // throws ClassCastException.
            GridLayoutManager layoutManager =
                    ((GridLayoutManager) this.recyclerView.getLayoutManager());
            int newSpanCount = computeSpanCount(spanCount);
            layoutManager.setSpanCount(newSpanCount);
        }
    }
}
