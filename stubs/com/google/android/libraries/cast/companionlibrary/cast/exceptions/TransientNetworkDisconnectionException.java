/*
 * Stand-in for the Cast companion library's TransientNetworkDisconnectionException: thrown when
 * the connection to a Cast device is briefly lost.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
