/*
 * Stand-in for Google Play services' Cast ApplicationMetadata: the receiver application that a
 * connection reports. Only its type is used by the app's callbacks.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
