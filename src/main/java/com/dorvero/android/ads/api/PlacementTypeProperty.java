/*
 * Wraps a placement type and renders it as a placementType entry holding the enum's toString in
 * lower case inside single quotes. A null type makes build() throw a NullPointerException.
 */
package com.dorvero.android.ads.api;

class PlacementTypeProperty extends BaseProperty {
	
    private final VmaxAdView.PlacementType placementType;

    PlacementTypeProperty( final VmaxAdView.PlacementType placementType ) {
        this.placementType = placementType;
    }

    public static PlacementTypeProperty create( final VmaxAdView.PlacementType placementType ) {
        return new PlacementTypeProperty( placementType );
    }

    @Override
    public String build() {
        return "placementType: '" + placementType.toString().toLowerCase() + "'";
    }
}
