package com.raltatia.ui.model;

/**
 * The state of a DVR recording, also the DVR library's tabs.
 */
public enum DvrStatus {
    READY, RECORDING, PENDING, FAILED
}
