package com.raltatia.ui.upgrade;

/**
 * A cell of the package details grid: a channel, or null for a blank cell, and its view type.
 */
class PackageDetailsItem {

    final Object object;
    final int viewType;

    PackageDetailsItem(Object object, int viewType) {
        this.object = object;
        this.viewType = viewType;
    }
}
