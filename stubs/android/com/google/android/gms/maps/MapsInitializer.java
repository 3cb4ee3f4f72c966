// Stand-in for Google Maps' MapsInitializer (the Google Maps library is not served). The stand-in
// map draws itself and needs no Play services, so there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
