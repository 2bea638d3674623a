/*
 * A RecyclerView that drops its adapter each time it is detached from a window, so after
 * reattaching it shows nothing until an adapter is set again.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views; this runs after super so
        // the base detach completes first.
        swapAdapter(null, true);
    }
}
