package com.fendavia.server;

import org.junit.Test;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class HttpRequest2Test {

    @Test
    public void requestsReadInTheSameMillisecondGetTheirOwnIds() {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            ids.add(new HttpRequest2(new int[] {1, 1}, "/a", 80, new Hashtable(), HttpMethod.GET, new Hashtable(), new byte[0], "").timestamp);
        }
        assertEquals(100, ids.size());
    }
}
