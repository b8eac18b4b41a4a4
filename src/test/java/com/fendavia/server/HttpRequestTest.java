/*
 * Builds 100 HttpRequest objects back to back, most likely within one millisecond, and expects 100
 * distinct id values.
 */
package com.fendavia.server;

import org.junit.Test;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class HttpRequestTest {

    @Test
    public void requestsReadInTheSameMillisecondGetTheirOwnIds() {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            ids.add(new HttpRequest(new int[] {1, 1}, "/a", 80, new Hashtable(), HttpMethod.GET, new Hashtable(), new byte[0], "").id);
        }
        assertEquals(100, ids.size());
    }
}
