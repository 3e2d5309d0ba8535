/*
 * Wraps a visibility flag and renders it as an unquoted viewable: true or viewable: false entry.
 */
package com.dorvero.android.ads.api;

class ViewableProperty extends BaseProperty {
	
    private final boolean viewable;

    ViewableProperty (final boolean viewable) {
        this.viewable = viewable;
    }

    public static ViewableProperty create( final boolean viewable ) {
        return new ViewableProperty( viewable );
    }

    @Override
    public String build() {
        return "viewable: " + (viewable ? "true" : "false");
    }
}
