package com.raltatia.ui.model;

/**
 * The recording state of a guide event; NONE when nothing is scheduled.
 */
public enum EventDvrStatus {
    NONE, PENDING, RECORDING, READY, FAILED
}
