/*
 * Stand-in for the snowdream auto-updater's DownloadTask: the download of an update APK, passed
 * to onShowUpdateProgressUI. No APK is downloaded here, so none is ever made.
 */
package com.github.snowdream.android.app;

public class DownloadTask {
}
