/*
 * Records a new size and renders it as a sizeChange object with width and height. The constructor
 * casts the floats to int, which truncates toward zero, so 320.7 by -1.5 builds as width: 320,
 * height: -1.
 */
package com.dorvero.android.ads.api;

class SizeChangeProperty extends BaseProperty {

    private final int width;
    private final int height;

    SizeChangeProperty( final float width , final float height ) {
        this.width = (int) width;
        this.height = (int) height;
    }

    public static SizeChangeProperty create( final float width, final float height ) {
        return new SizeChangeProperty( width, height );
    }

    @Override
    public String build() {
        return "sizeChange: { " +
                "width: " + width + ", " +
                "height: " + height + " }";
    }

}
