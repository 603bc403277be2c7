package com.wellemex.soyluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reads its fade duration from XML and loads the fade animation once, when it
 * is constructed.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Duration for animation.
     */
    private int duration = 300;

    private boolean shown = false;

    /**
     * The animation used to fade.
     */
    private Animation fadeAnimation = null;

    /**
     * Hides the panel when an animation ends.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so that once the fade ends the panel also stops taking
            // up layout space.
            SlidingPanel.this.setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { /*Ignore*/}

        @Override
        public final void onAnimationStart(Animation animation) { /*Ignore*/}
    };

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read the XML
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the attribute is unset, the default is 300 ms, the same as the field's initial value.
        duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // Recycle after the last read, because the TypedArray is pooled and must not be used after
        // this point.
        a.recycle();

        // Save the animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Shows the panel at once.
     */
    public void show() {
        shown = true;
        setVisibility(VISIBLE);
    }

    /**
     * Fades the panel out over the duration read from XML; the hide listener makes it GONE.
     */
    public void hide() {
        shown = false;
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.savedVisibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.savedVisibility);
    }

    /**
     * Saved state of the panel.
     */
    static class SavedState extends View.BaseSavedState {
        int savedVisibility;

        /**
         * Parcelable needs this to rebuild the saved state when it is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads must follow the write order: the superclass state first, then the visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedVisibility);
        }
    }
}
