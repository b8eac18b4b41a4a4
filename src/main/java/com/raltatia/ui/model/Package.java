/*
 * Holds one subscription package as a mutable bean built with no arguments and filled in field by
 * field through setters.
 */
package com.raltatia.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription package and some of the channels it holds.
 */
public class Package {

    private int id;
    private String name;
    private String description;
    private double price;
    private boolean hasSubscription;
    /**
     * This field is never reassigned and getChannels returns this same list. Adding to the
     * returned list therefore changes the package itself, and the list is never null.
     */
    private List<Channel> channels = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setHasSubscription(boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
    }

    public List<Channel> getChannels() {
        return channels;
    }
}
