// Stand-in for Google Play services' exception of the same name (the Play services library is not
// served): the checked exception that MapsInitializer.initialize declares. The stand-in map needs
// no Play services, so nothing throws it.
package com.google.android.gms.common;

/**
 * The library's exception carries an errorCode; this one has none.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;
}
