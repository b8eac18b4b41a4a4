/*
 * Empty class with only a no-argument constructor; RequestServer creates one and never reads it.
 */
package com.fendavia.server;

public final class Placeholder {
    public Placeholder(){}
}
