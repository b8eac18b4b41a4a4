package com.raltatia.ui.welcome;

import android.view.View;

/**
 * A home menu item: its title, icon (a drawable id, 0 for none) and click action.
 */
class MainMenuItem {

    private String mTitle;
    private int mIcon;
    private View.OnClickListener mOnClickListener;

    MainMenuItem(String title) {
        mTitle = title;
    }

    String getTitle() {
        return mTitle;
    }

    int getIcon() {
        return mIcon;
    }

    void setIcon(int icon) {
        mIcon = icon;
    }

    View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
