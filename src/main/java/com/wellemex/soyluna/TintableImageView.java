package com.wellemex.soyluna;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that is tinted with a color state list read from its attributes.
 */
public class TintableImageView extends ImageView {

    /**
     * Null means no tint: applyTint then leaves the current color filter unchanged.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    /**
     * Applies the tint color for the current drawable state.
     */
    private void applyTint() {
        if (tintList != null) {
            // A state with no matching color falls back to transparent. Under SRC_IN, that draws
            // the image fully clear.
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            // SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
            setColorFilter(color, tintMode);
        }
    }

    /**
     * Initialize tint information from attributes.
     */
    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without a context, no tint is read and the image stays untinted.
        if (context != null) {

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                    context,
                    attrs,
                    R.styleable.TintableImageView,
                    defStyleAttr,
                    0);
            try {
                // Get the underlying tint information
                int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource reference is resolved through AppCompatResources so that theme-aware
                // color lists work on older APIs. A literal color goes through getColorStateList.
                tintList = (resId != 0)
                        ? AppCompatResources.getColorStateList(context, resId)
                        : a.getColorStateList(R.styleable.TintableImageView_tint);

                // Apply the tint
                applyTint();
            }
            catch (Resources.NotFoundException ex) {
                // A missing tint resource leaves the image untinted.
            }
            finally {
                a.recycle();
            }
        }
    }

    /**
     * Reapply the tint if necessary when the drawable state changes.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can change color between states. A stateless tint needs only the
        // single apply done at init.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
