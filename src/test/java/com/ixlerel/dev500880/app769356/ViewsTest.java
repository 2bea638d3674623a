/*
 * Tests of the custom views. They cover AspectRatioImageView's measured height, the column count
 * of ColumnGridLayoutManager under two screen configurations, SelectiveDividerItemDecoration's
 * offsets and drawing for dividable holders only, and DetachingRecyclerView dropping its adapter.
 * The Adapter supplies six 50 by 50 items whose view type alternates with position, and only
 * holders of type 1, the odd positions, are dividable. show() puts a list into a fresh activity
 * and lays it out at a fixed size, so children exist before any assertion.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Whether a holder is dividable is fixed when it is created, from its view type.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        final boolean dividable;

        Holder(View v, boolean dividable) {
            super(v);
            this.dividable = dividable;
        }

        @Override
        public boolean isDividable() {
            return dividable;
        }
    }

    static class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
            // Type 1, the odd positions, gives dividable holders. Type 0, the even positions,
            // gives plain ones.
            return new Holder(v, type == 1);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            return position % 2;
        }

        @Override
        public int getItemCount() {
            return 6;
        }
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static RecyclerView show(Activity activity, RecyclerView list, RecyclerView.LayoutManager manager) {
        return show(activity, list, manager, 1200);
    }

    /**
     * Exact measure specs followed by layout make the children exist straight away. Without them,
     * getChildAt returns null.
     */
    private static RecyclerView show(Activity activity, RecyclerView list, RecyclerView.LayoutManager manager, int width) {
        list.setLayoutManager(manager);
        list.setAdapter(new Adapter());
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(width, 800));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, 800);
        return list;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        Activity activity = activity();
        // Adjusting the height derives it from the width and the drawable's ratio: 300 × 100 / 200
        // = 150, even though the height spec is also an exact 300.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "height").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ColorDrawable drawable = new ColorDrawable(0xff3366cc) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // an ancestor id that no ancestor has caps nothing
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "height")
                .addAttribute(R.attr.aspectParentId, "@id/refresh").addAttribute(R.attr.aspectWidthRatio, "0.5").build();
        view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable);
        // Setting the view as content gives it ancestors to search.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredHeight());
    }

    private static int columnsAt2400px() {
        Activity activity = activity();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView list = show(activity, new RecyclerView(activity), manager, 2400);
        // Dispatching a global layout is what makes the manager work out its span count for the
        // 2400 pixel width.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        int columns = manager.getSpanCount();
        // a reattached list keeps its columns
        ViewGroup root = (ViewGroup) list.getParent();
        root.removeView(list);
        root.addView(list);
        assertEquals(columns, manager.getSpanCount());
        return columns;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void columnGridLayoutManagerSetsMoreColumnsOnAWiderScreen() {
        // the screen is 1200px wide: 2 base columns aim at 600px, so 2400px hold 4
        assertEquals(4, columnsAt2400px());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void columnGridLayoutManagerKeepsItsColumnsOnAPhone() {
        // On a 360dp phone configuration, the two base columns stay at two, even across 2400
        // pixels.
        assertEquals(2, columnsAt2400px());
    }

    @Test
    public void selectiveDividerOffsetsOnlyDividableHolders() {
        Activity activity = activity();
        RecyclerView list = show(activity, new RecyclerView(activity), new LinearLayoutManager(activity));
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        Rect dividable = new Rect();
        Rect plain = new Rect();
        // With a vertical layout manager, child 3 (odd, dividable) gets a top offset, while child
        // 2 (even, plain) gets none.
        decoration.getItemOffsets(dividable, list.getChildAt(3), list, null);
        decoration.getItemOffsets(plain, list.getChildAt(2), list, null);
        assertTrue(dividable.top > 0);
        assertEquals(0, plain.top);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectiveDividerIsDrawnInTheOffsetBeforeTheItem() {
        // Orientation 0 is horizontal and 1 is vertical, the same values LinearLayoutManager uses.
        for (int orientation = 0; orientation <= 1; orientation++) {
            Activity activity = activity();
            RecyclerView list = new RecyclerView(activity);
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            list.addItemDecoration(decoration);
            show(activity, list, new LinearLayoutManager(activity, orientation, false));
            Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
            decoration.onDraw(new Canvas(bitmap), list, null);
            boolean across = orientation == 0;
            // Child 1 is dividable. Its divider goes in the offset just before it, so the pixel at
            // its leading edge is still empty and the one before the edge is painted.
            int edge = across ? list.getChildAt(1).getLeft() : list.getChildAt(1).getTop();
            // A pixel value of 0 means nothing was drawn there. 25 is the middle of a 50 pixel
            // item on the other axis.
            assertEquals(0, across ? bitmap.getPixel(edge, 25) : bitmap.getPixel(25, edge));
            assertTrue((across ? bitmap.getPixel(edge - 1, 25) : bitmap.getPixel(25, edge - 1)) != 0);
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = activity();
        RecyclerView list = show(activity, new DetachingRecyclerView(activity), new LinearLayoutManager(activity));
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
