/*
 * Holds an orientation setting and renders it through build() as an orientationProperties object
 * fragment. The boolean is turned into the text true or false once, in the constructor, and the
 * forced orientation is quoted as given. For example, create(true, "portrait") builds
 * orientationProperties: { allowOrientationChange: true, forceOrientation: 'portrait' }, and a
 * null orientation appears as 'null'.
 */
package com.dorvero.android.ads.api;

class OrientationProperty extends BaseProperty {

    private final String allowOrientationChange;
    private final String forcedOrientation;

    OrientationProperty( boolean allowOrientationChange, String forcedOrientation ) {
        this.forcedOrientation = forcedOrientation;
        this.allowOrientationChange = allowOrientationChange ? "true" : "false";
    }

    public static OrientationProperty create( final boolean allowOrientationChange,
                                              final String forcedOrientation ) {
        return new OrientationProperty( allowOrientationChange, forcedOrientation );
    }

    @Override
    public String build() {
    	return "orientationProperties: { " +
    			"allowOrientationChange: " + allowOrientationChange +", " +
    			"forceOrientation: '" + forcedOrientation + "' }";
    }
}
