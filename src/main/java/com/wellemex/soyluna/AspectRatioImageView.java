/*
 * Sizes an ImageView to match its drawable's proportions when it is measured, and can also cap the
 * size by the size of an ancestor. The constructor reads fixed settings from XML attributes.
 * onMeasure first shrinks the available content area to a fraction of the chosen ancestor. It then
 * uses the mode bits to work out one or both dimensions from the drawable's proportions, and
 * passes exact specs to ImageView's own measurement. If a needed input is missing, the incoming
 * specs are passed through unchanged.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Holds -1 when no referenceView attribute is given, and onMeasure treats -1 as having no
     * ancestor cap.
     */
    private final int referenceViewId;
    /**
     * These are the fractions of the reference ancestor's width and height that the content may
     * fill. The cap applies only when at least one of them is not 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is read as bit flags. Value 1 works out height from width, 2 works out width
        // from height, and 3 sets both so the image is scaled to fit inside both.
        this.useWidthRatio = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
        this.useHeightRatio = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
        this.referenceViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1.0.
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingH = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingV = this.getPaddingTop() + this.getPaddingBottom();
        // This is the available content size before any cap: the spec size minus padding, kept as
        // a double for the ratio maths.
        double excessWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double excessHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        if (this.referenceViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // lookup reference view container and use its size(s) to constrain the view's size
            boolean found = false;
            ViewParent parent = this.getParent();
            // Walks up the parent chain and stops at the first ancestor whose id matches, or at
            // the root. If no ancestor matches, the available sizes stay as they are.
            while (!found && parent != null)
            {
                View parentView = (View) parent;
                if (parentView.getId() == this.referenceViewId)
                {
                    found = true;
                    ViewGroup.LayoutParams refLayoutParams = parentView.getLayoutParams();
                    if (refLayoutParams != null)
                    {
                        // A positive layout width is a fixed pixel size; otherwise the ancestor's
                        // most recent measured width is used. Example: a width of 400, widthRatio
                        // 0.5 and paddingH 20 give 180, so an available width of 280 drops to 180,
                        // while 150 would stay.
                        double refSizeH = (refLayoutParams.width > 0 ? refLayoutParams.width : parentView.getMeasuredWidth()) * this.widthRatio - paddingH;
                        double refSizeV = (refLayoutParams.height > 0 ? refLayoutParams.height : parentView.getMeasuredHeight()) * this.heightRatio - paddingV;
                        if (refSizeH > 0 && excessWidth > refSizeH)
                        {
                            excessWidth = refSizeH;
                        }
                        if (refSizeV > 0 && excessHeight > refSizeV)
                        {
                            excessHeight = refSizeV;
                        }
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable d = this.getDrawable();
        if (d != null)
        {
            if (this.useWidthRatio && this.useHeightRatio)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // constrained by both dimensions
                    double scaleW = excessWidth / intrinsicWidth;
                    double scaleH = excessHeight / intrinsicHeight;
                    // Taking the smaller scale keeps the whole image inside both limits. Example:
                    // a 200x100 image in 300x300 gives scaleW 1.5 and scaleH 3, so the scale is
                    // 1.5 and the content is 300x150 plus padding.
                    double scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    int measuredWidthSize = (int) (intrinsicWidth * scale + 0.5d) + paddingH;
                    int measuredHeightSize = (int) (intrinsicHeight * scale + 0.5d) + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeightSize, MeasureSpec.EXACTLY));
                }
                else
                {
                    // A size that is not positive gives no ratio, so measurement falls back to the
                    // incoming specs.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.useWidthRatio)
            {
                // constrained by image intrinsic width
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0)
                {
                    // Height is the available width times the image's height-to-width ratio. For
                    // example, 280 wide for a 200x100 image gives 140 plus vertical padding, and
                    // the width spec is passed through unchanged.
                    int measuredHeightSize = (int) (excessWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5d) + paddingV;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeightSize, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.useHeightRatio)
            {
                // constrained by image intrinsic height
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0)
                {
                    // Works the same way as the width case, but width comes from the available
                    // height and the height spec is left unchanged.
                    int measuredWidthSize = (int) (excessHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5d) + paddingH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
