/*
 * Wraps an ad state and renders it as a state entry holding the lower-cased toString of the value
 * in single quotes, so build() needs a non-null state.
 */
package com.dorvero.android.ads.api;

class StateProperty extends BaseProperty {
	
	private final VmaxAdView.AdState state;

    StateProperty( final VmaxAdView.AdState state ) {
        this.state = state;
    }

    public static StateProperty create( final VmaxAdView.AdState state ) {
        return new StateProperty( state );
    }

    @Override
    public String build() {
        return "state: '" + state.toString().toLowerCase() + "'";
    }

}
