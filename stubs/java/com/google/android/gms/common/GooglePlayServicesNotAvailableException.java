// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (a checked exception
// that AdvertisingIdClient.getAdvertisingIdInfo declares).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
