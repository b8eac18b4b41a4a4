package com.raltatia.ui.dvr;

/**
 * A host that can show an error screen.
 */
public interface OnErrorAwareListener {
    void showErrorFragment(String title, CharSequence message);
}
