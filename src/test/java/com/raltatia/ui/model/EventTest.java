/*
 * Plain JUnit checks of Event. isCurrent must hold only while now lies between start and start
 * plus duration, both in epoch seconds. getDescription must return an empty string when the
 * description is unset or set to null.
 */
package com.raltatia.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {

    private static Event eventFrom(int startOffset, int duration) {
        Event event = new Event(1, "News");
        // Start is now plus the offset in seconds. So eventFrom(-60, 3600) began a minute ago and
        // ends 59 minutes from now.
        event.setStart((int) (System.currentTimeMillis() / 1000) + startOffset);
        event.setDuration(duration);
        return event;
    }

    @Test
    public void isCurrentOnlyBetweenStartAndEnd() {
        assertTrue(eventFrom(-60, 3600).isCurrent());
        assertFalse("not started yet", eventFrom(60, 3600).isCurrent());
        // An event that started an hour ago and lasted 60 seconds ended 59 minutes ago.
        assertFalse("already over", eventFrom(-3600, 60).isCurrent());
    }

    @Test
    public void descriptionIsEmptyWhenUnset() {
        Event event = new Event(1, "News");
        assertEquals("", event.getDescription());
        event.setDescription(null);
        assertEquals("", event.getDescription());
    }
}
