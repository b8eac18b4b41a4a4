/*
 * Checks that Video's image and purchase URIs are null until their URLs are set, and that a set
 * image URL parses into a URI whose path is /img/1.jpg.
 */
package com.raltatia.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VideoTest {

    @Test
    public void imageAndPurchaseUrisAreNullWhenUnset() {
        Video video = new Video(1, "Northern Line");
        assertNull(video.getImageURI());
        assertNull(video.getPurchaseURI());

        video.setImageUrl("http://127.0.0.1:8085/img/1.jpg");
        assertEquals("/img/1.jpg", video.getImageURI().getPath());
    }
}
