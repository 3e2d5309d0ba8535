/*
 * Records a screen size and renders it as a screenSize object with width and height. The
 * constructor casts the float inputs to int, which drops the fraction, so 480.9 by 800.2 builds as
 * width: 480, height: 800.
 */
package com.dorvero.android.ads.api;

class ScreenSizeProperty extends BaseProperty {

    private final int width;
    private final int height;

    ScreenSizeProperty( final float width, final float height ) {
        this.width = (int) width;
        this.height = (int) height;
    }

    public static ScreenSizeProperty create( final float width, final float height ) {
        return new ScreenSizeProperty( width, height );
    }

    @Override
    public String build() {
        return "screenSize: { " +
                "width: " + width + ", " +
                "height: " + height + " }";
    }
}
