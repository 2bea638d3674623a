package com.ixlerel.dev500880.app769356;

/**
 * Hands on the styleables that views read through this class.
 */
public final class StyleResources {
    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
