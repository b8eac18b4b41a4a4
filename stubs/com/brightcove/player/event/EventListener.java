/*
 * Stand-in for the Brightcove Player SDK's EventListener: what EventEmitter.on() calls for each
 * event of its type.
 */
package com.brightcove.player.event;

public interface EventListener {

    void processEvent(Event event);
}
