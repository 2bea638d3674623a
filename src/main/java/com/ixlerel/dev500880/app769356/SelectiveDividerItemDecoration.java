/*
 * Reserves space for list dividers in a RecyclerView and draws them, but only before items that
 * ask for one. getItemOffsets gives each dividable item past position 0 leading space equal to the
 * divider's intrinsic size plus padding, and it adds padding near the start and end of the list.
 * onDraw paints the theme's listDivider drawable into that leading space. View holders opt in
 * through DividerProvider; holders that don't implement it fall back to drawUnmatched.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int defaultPadding;
    private Drawable divider;
    /**
     * Keeps its default false here, so view holders that are not a DividerProvider get no divider.
     */
    private boolean drawUnmatched;
    private int orientation;
    private int padding;
    /**
     * Set to true in the constructor, so the start padding goes to position 1 rather than position
     * 0.
     */
    private boolean skipFirst;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the drawable that the current theme sets for android:listDivider, and its
        // intrinsic height or width becomes the divider thickness.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        // Any other value throws, so every later branch can treat a non-VERTICAL orientation as
        // HORIZONTAL.
        if (orientation == RecyclerView.HORIZONTAL || orientation == RecyclerView.VERTICAL) {
            this.orientation = orientation;
            this.skipFirst = true;
            this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            this.padding = this.defaultPadding;
            return;
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    private boolean shouldDivide(View v, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(v);
        if (holder instanceof DividerProvider) {
            return ((DividerProvider) holder).isDividable();
        } else {
            return drawUnmatched;
        }
    }

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int padBottom = 0;
        int padTop = 0;
        int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        // With skipFirst true and 5 items, position 1 gets padding on its leading edge and
        // position 4 gets padding on its trailing edge. Because of the else-if, a 2-item list
        // gives position 1 only the leading padding.
        if (position == (this.skipFirst ? 1 : 0)) {
            padTop = this.padding;
        } else if (position == itemCount - 1) {
            padBottom = this.padding;
        }
        // Position 0, or a view reporting a negative position, gets padding but no divider space.
        // In horizontal mode, padTop and padBottom land on the left and right sides.
        if (position <= 0 || !shouldDivide(view, parent)) {
            if (this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, padTop, 0, padBottom);
                return;
            } else {
                outRect.set(padTop, 0, padBottom, 0);
                return;
            }
        }
        // Example: with a 2px divider and 16px padding, position 1 gets a top offset of 2 + 16 +
        // 16 = 34px, and onDraw fills only the 2px nearest the child.
        int dividerOffset = padTop + this.defaultPadding;
        if (this.orientation == RecyclerView.VERTICAL) {
            outRect.set(0, this.divider.getIntrinsicHeight() + dividerOffset, 0, padBottom);
            return;
        }
        outRect.set(this.divider.getIntrinsicWidth() + dividerOffset, 0, padBottom, 0);
    }

    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int i;
        View child;
        RecyclerView.LayoutParams params;
        int left;
        int top;
        int right;
        int bottom;
        int childCount;
        if (this.orientation == RecyclerView.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();
            // Starting at 1 skips the first attached child, whatever adapter position it holds.
            for (i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds the rounded translation so the divider follows items while they
                    // animate. Subtracting the margin gives the edge of the offset space above the
                    // child, and the divider ends at that edge.
                    top = (((int) (child.getTranslationY() + 0.5f)) + child.getTop()) - params.topMargin;
                    this.divider.setBounds(left, top - dividerHeight, right, top);
                    this.divider.draw(c);
                }
            }
            return;
        }
        // Mirrors the vertical case: each divider spans the parent's padded height and ends at the
        // child's left margin edge.
        top = parent.getPaddingTop();
        bottom = parent.getHeight() - parent.getPaddingBottom();
        childCount = parent.getChildCount();
        int dividerWidth = this.divider.getIntrinsicWidth();
        for (i = 1; i < childCount; i++) {
            child = parent.getChildAt(i);
            if (shouldDivide(child, parent)) {
                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                left = (((int) (child.getTranslationX() + 0.5f)) + child.getLeft()) - params.leftMargin;
                this.divider.setBounds(left - dividerWidth, top, left, bottom);
                this.divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders to decide per item whether a divider comes before them.
     */
    public interface DividerProvider {
        boolean isDividable();
    }
}
