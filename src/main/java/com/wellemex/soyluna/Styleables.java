package com.wellemex.soyluna;

/**
 * Attribute index arrays that the views read with obtainStyledAttributes.
 */
public final class Styleables {

    public static final class StyleableAttrs {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
