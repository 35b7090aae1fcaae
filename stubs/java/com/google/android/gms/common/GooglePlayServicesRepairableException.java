// Stand-in for Google Play services' GooglePlayServicesRepairableException (a checked exception
// that AdvertisingIdClient.getAdvertisingIdInfo declares).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
