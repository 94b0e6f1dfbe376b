/*
 * Holds a fixed array of three theme attribute ids for shared lookup.
 */
package com.daltavia.sprite;

public final class ThemeAttrs {
    public static final int [] styleIds =
    {
        R.attr.PointSize, R.attr.FillColor, R.attr.StrokeWidth
    };
}
