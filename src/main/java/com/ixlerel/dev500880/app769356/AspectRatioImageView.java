/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id and the two
 * ratios once from XML attributes, and they stay fixed afterwards. onMeasure takes the space the
 * specs offer minus padding and shrinks it to any ancestor cap. It then picks one of three modes:
 * fit inside the box, height from width, or width from height. The derived size is passed to
 * ImageView as an EXACTLY spec with padding added back, and any case it cannot handle goes to the
 * normal measure.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final boolean adjustHeightFromWidth;
    private final boolean adjustWidthFromHeight;
    /**
     * Fractions of the ancestor's width and height that this view may use; both default to 1.0.
     */
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context aContext, AttributeSet aSet) {
        this(aContext, aSet, 0);
    }

    public AspectRatioImageView(Context aContext, AttributeSet aSet, int aDefStyle) {
        super(aContext, aSet, aDefStyle);

        TypedArray a = aContext.obtainStyledAttributes(aSet, R.styleable.AspectRatioImageView, aDefStyle, 0);
        // aspectAdjust is a bit flag set: bit 0 sizes height from width, bit 1 width from
        // height, and both together fit the drawable inside the available box.
        adjustHeightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & (1 << 0)) == (1 << 0);
        adjustWidthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & (1 << 1)) == (1 << 1);
        // NO_ID means no ancestor cap; the search below is then skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        double parentViewW;
        double parentViewH;

        // Compute padding
        int pWidth  = getPaddingLeft() + getPaddingRight();
        int pHeight = getPaddingTop() + getPaddingBottom();

        // Content space before any ancestor cap; this can go negative when padding exceeds the
        // spec size.
        parentViewW = MeasureSpec.getSize(aWidthMeasureSpec) - pWidth;
        parentViewH = MeasureSpec.getSize(aHeightMeasureSpec) - pHeight;

        // The ancestor search runs only when parentId is set and at least one ratio differs from
        // 1.0, so with both ratios at 1.0 no cap applies even if an id is given.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up the parent chain and stops at the first ancestor whose id matches; if none
            // matches, the sizes stay uncapped.
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == parentId) {
                    // Limit size by parent view's layout params (if specified).
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    // A layout width or height that is not positive, such as match_parent or
                    // wrap_content, falls back to the ancestor's last measured size.
                    if (params != null) {
                        // Calculate by width
                        double maxW = (params.width > 0 ? params.width : parentView.getMeasuredWidth()) * widthRatio - pWidth;
                        // Calculate by height
                        double maxH = (params.height > 0 ? params.height : parentView.getMeasuredHeight()) * heightRatio - pHeight;
                        // A cap can only shrink the space and is ignored when it is not positive.
                        // Example: params.width 400, widthRatio 0.5 and pWidth 20 give maxW 180,
                        // so an available 300 becomes 180.
                        if (maxW > 0.0 && parentViewW > maxW) {
                            parentViewW = maxW;
                        }
                        if (maxH > 0.0 && parentViewH > maxH) {
                            parentViewH = maxH;
                        }
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeightFromWidth && adjustWidthFromHeight) {
                double intrinsicW = drawable.getIntrinsicWidth();
                double intrinsicH  = drawable.getIntrinsicHeight();

                // Fit mode uses the smaller of the two scales so the whole drawable stays inside
                // the box. Example: a 200x100 drawable in 300x300 gives scales 1.5 and 3, so the
                // scale is 1.5 and the content size is 300x150.
                if (intrinsicW > 0 && intrinsicH > 0) {
                    double scaleW = Math.abs(parentViewW / intrinsicW);
                    double scaleH = Math.abs(parentViewH / intrinsicH);
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
                    // makes the base class take these sizes as given.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicW * scale + 0.5) + pWidth,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicH * scale + 0.5) + pHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no positive intrinsic size fall back to the normal measure.
                    super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                }
            } else {
                if (adjustHeightFromWidth) {
                    double intrinsicW = drawable.getIntrinsicWidth();
                    if (intrinsicW > 0) {
                        // The width spec passes through unchanged, and the height is the available
                        // width times the drawable's height/width ratio. Example: 300 wide with a
                        // 200x100 drawable gives 150 plus the vertical padding.
                        super.onMeasure(aWidthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(parentViewW * drawable.getIntrinsicHeight() / intrinsicW +
                            0.5d) + pHeight, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                    }
                } else {
                    if (adjustWidthFromHeight) {
                        double intrinsicH = drawable.getIntrinsicHeight();
                        if (intrinsicH > 0) {
                            // Mirror of the case above: the width is derived from the available
                            // height and the drawable's width/height ratio, and the height spec is
                            // kept.
                            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(parentViewH * drawable.getIntrinsicWidth() / intrinsicH + 0.5d) +
                                    pWidth, MeasureSpec.EXACTLY), aHeightMeasureSpec);
                        } else {
                            super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                        }
                    } else {
                        // No adjust bits are set, so the view measures like a plain ImageView.
                        super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                    }
                }
            }
        } else {
            super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
        }
    }
}
