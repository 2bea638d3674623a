/*
 * A LinearLayout whose constructor reads an animation length from the slideDuration attribute and
 * loads the fade animation resource. When hideListener is set on an animation, it sets the panel
 * to GONE as that animation ends. SavedState carries one int through a Parcel, after the
 * superclass's saved state.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Used when the layout gives no value for slideDuration.
     */
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        /**
         * Rebuilds SavedState from a parcel, as the Parcelable contract requires for restoring it.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
        int savedValue;

        static class SavedStateCreator implements Parcelable.Creator<SavedState> {
            SavedStateCreator() {
            }

            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        }

        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        SavedState(Parcel in, byte unused) {
            this(in);
        }

        /**
         * Writes the superclass state first and the int last, the same order the Parcel
         * constructor reads them in. Changing one order without the other misreads the restored
         * state.
         */
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent, matching the field's initial value.
        this.animationDuration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray must be recycled once its values have been read.
        a.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
