/*
 * Stand-in for the snowdream auto-updater's UpdateFormat: the update feed's format. Only JSON is
 * read here (see UpdateManager for its shape).
 */
package com.github.snowdream.android.app;

public enum UpdateFormat {
    JSON
}
