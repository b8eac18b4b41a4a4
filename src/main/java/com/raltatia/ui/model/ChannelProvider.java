/*
 * Keeps one shared, in-memory channel list together with lookups by id and by number and a cursor
 * marking the current channel. Channels enter through add, which files each one into the list and
 * into both SparseArray indexes. The setCurrent variants move the cursor, while next and previous
 * only peek at the neighbouring entry with wrap-around. clear empties every structure and resets
 * the cursor. The category and genre maps are handed out live for callers to fill.
 */
package com.raltatia.ui.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Singleton that holds the channel list in memory
 */
public class ChannelProvider {

    private static ChannelProvider mInstance;
    /**
     * TreeMap keeps category and genre keys in sorted order; nothing in this class adds entries to
     * them.
     */
    private final Map<String, ArrayList<Channel>> categories;
    private final Map<String, ArrayList<Channel>> genres;
    private final List<Channel> channels;
    private final SparseArray<Channel> channelsById;
    private final SparseArray<Channel> channelsByNumber;

    /**
     * Index into channels, not a channel number or id; it is 0 again after clear, so getCurrent on
     * an empty list throws.
     */
    private int currentChannel = 0;

    /**
     * Use {@link #getInstance()} to obtain the instance
     */
    private ChannelProvider() {
        channels = new ArrayList<>();
        channelsById = new SparseArray<>();
        channelsByNumber = new SparseArray<>();
        categories = new TreeMap<>();
        genres = new TreeMap<>();
    }

    /**
     * Creates {@link #mInstance} on first use.
     *
     * @return The instance of the channel provider {@link ChannelProvider}
     */
    public static synchronized ChannelProvider getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelProvider();
        }

        return mInstance;
    }

    public int getSize() {
        return channels.size();
    }

    /**
     * Does not move the cursor. With three channels and the cursor at 2, this returns index 0; on
     * an empty list it throws IndexOutOfBoundsException.
     */
    public Channel next() {
        int next = currentChannel + 1;
        return (next < channels.size()) ? channels.get(next) : channels.get(0);
    }

    /**
     * With the cursor at 0 this wraps to the last entry; the cursor itself is left unchanged.
     */
    public Channel previous() {
        int previous = currentChannel - 1;
        return (previous >= 0) ? channels.get(previous) : channels.get(channels.size() - 1);
    }

    public Channel setCurrent(int index) {
        if (index < 0 || index >= channels.size())
            throw new IndexOutOfBoundsException("Index does not exist");

        currentChannel = index;
        return getCurrent();
    }

    /**
     * indexOf relies on equals, which Channel does not override, so only the very instance that
     * was added matches. A copy yields -1, and setCurrent then throws.
     */
    public Channel setCurrent(Channel channel) {
        int index = channels.indexOf(channel);
        return setCurrent(index);
    }

    public Channel setCurrentById(int id) {
        Channel channel = getById(id);
        return setCurrent(channel);
    }

    public Channel getCurrent() {
        return channels.get(currentChannel);
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public Map<String, ArrayList<Channel>> getCategories() {
        return categories;
    }

    public Map<String, ArrayList<Channel>> getGenres() {
        return genres;
    }

    /**
     * A repeated id or number replaces the earlier entry in that index, while the list keeps both
     * channels.
     */
    public void add(Channel channel) {
        channels.add(channel);
        channelsById.put(channel.getId(), channel);
        channelsByNumber.put(channel.getNumber(), channel);
    }

    public boolean hasById(int id) {
        // indexOfKey returns a negative value for a missing key.
        return channelsById.indexOfKey(id) > -1;
    }

    public Channel getById(int id) {
        if (!hasById(id))
            throw new IndexOutOfBoundsException("Channel ID " + id + " does not exist");

        return channelsById.get(id);
    }

    public boolean hasByNumber(int number) {
        return channelsByNumber.indexOfKey(number) > -1;
    }

    public Channel getByNumber(int number) {
        if (!hasByNumber(number))
            throw new IndexOutOfBoundsException("Channel number " + number + " does not exist");

        return channelsByNumber.get(number);
    }

    public void clear() {
        currentChannel = 0;
        channels.clear();
        channelsById.clear();
        channelsByNumber.clear();
        categories.clear();
        genres.clear();
    }

}
