/*
 * Checks the paging rule of EndlessRecyclerOnScrollListener with a fake layout manager whose item
 * count and last visible position the test sets directly. Each step calls onScrolled with a null
 * RecyclerView and a downward delta of 1. The anonymous subclass counts onLoadMore calls in
 * mLoads, and the sequence checks that a load fires near the end once per page and never for an
 * empty list.
 */
package com.raltatia.ui.video;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EndlessRecyclerOnScrollListenerTest {

    /** A list of itemCount items whose last visible one is lastVisible. */
    private static class ListState extends LinearLayoutManager {
        int itemCount;
        int lastVisible;

        ListState() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return lastVisible;
        }
    }

    private int mLoads = 0;

    /**
     * Because the RecyclerView argument is null, the listener has to take its counts from the
     * layout manager given at construction.
     */
    private void scrollTo(EndlessRecyclerOnScrollListener listener, ListState list, int itemCount, int lastVisible) {
        list.itemCount = itemCount;
        list.lastVisible = lastVisible;
        listener.onScrolled(null, 0, 1);
    }

    @Test
    public void loadsOncePerPageNearTheEnd() {
        ListState list = new ListState();
        EndlessRecyclerOnScrollListener listener = new EndlessRecyclerOnScrollListener(list) {
            @Override
            public void onLoadMore() {
                mLoads++;
            }
        };

        scrollTo(listener, list, 20, 8);
        assertEquals("far from the end", 0, mLoads);
        // With 16 of 20 visible, 4 items remain, which is close enough to the end to ask for a
        // page.
        scrollTo(listener, list, 20, 16);
        assertEquals(1, mLoads);
        scrollTo(listener, list, 20, 19);
        assertEquals("the page is already asked for", 1, mLoads);
        // The page has arrived (40 items), but position 19 is 21 items from the end, so no load
        // fires.
        scrollTo(listener, list, 40, 19);
        assertEquals(1, mLoads);
        scrollTo(listener, list, 40, 39);
        assertEquals("the next page", 2, mLoads);
        scrollTo(listener, list, 0, -1);
        assertEquals("an empty list", 2, mLoads);
    }
}
