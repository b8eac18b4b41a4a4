/*
 * Stand-in for the Cast companion library's NoConnectionException: thrown when a call needs a
 * connected Cast device and none is connected.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
