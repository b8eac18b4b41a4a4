/*
 * Stand-in for the Google IMA SDK's VideoAdPlayer: the player an ad would be played on. No ad is
 * played here, so it has no members.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
}
