package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Attribute sets that the custom views read, taken from the generated R.styleable.
 */
public class ViewAttrs {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
