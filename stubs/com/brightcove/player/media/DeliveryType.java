/*
 * Stand-in for the Brightcove Player SDK's DeliveryType: how a source is delivered.
 */
package com.brightcove.player.media;

public enum DeliveryType {
    HLS
}
