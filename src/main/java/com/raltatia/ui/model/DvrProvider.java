/*
 * Shared in-memory registry of DVR requests, keyed by the id of each request's event and kept in
 * insertion order. setRequest adds or replaces a request. Lookup and removal both go by that event
 * id, and getRequests exposes the live map.
 */
package com.raltatia.ui.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DvrProvider {

    private static DvrProvider mInstance;
    /**
     * Static, so the map belongs to the class rather than the instance. A second put with the same
     * event id replaces the value but keeps the entry's original position.
     */
    private static Map<Integer, Dvr> mDvrRequests = new LinkedHashMap<>();

    /**
     * Use {@link #getInstance()} to obtain the instance
     */
    private DvrProvider() {
    }

    /**
     * Creates {@link #mInstance} on first use.
     *
     * @return The instance of the DVR provider {@link DvrProvider}
     */
    public static synchronized DvrProvider getInstance() {
        if (mInstance == null) {
            mInstance = new DvrProvider();
        }

        return mInstance;
    }

    public Map<Integer, Dvr> getRequests() {
        return mDvrRequests;
    }

    public void setRequest(Dvr item) {
        mDvrRequests.put(item.getEvent().getId(), item);
    }

    public Dvr getRequestById(int itemId) {
        return mDvrRequests.get(itemId);
    }

    public void removeRequestById(int itemId) {
        Dvr item = getRequestById(itemId);
        // Removing an id that is not present does nothing.
        if (item != null) {
            mDvrRequests.remove(itemId);
        }
    }

    public void clear() {
        mDvrRequests.clear();
    }

    public int getRequestsCount() {
        return mDvrRequests.size();
    }

}
