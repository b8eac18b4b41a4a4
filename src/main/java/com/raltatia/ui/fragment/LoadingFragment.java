/*
 * Shows a loading screen with a message, a logo image, a tagline and a second, alternate text
 * view. Each setter stores its value in a field and also updates the view when it already exists.
 * onCreateView reads those fields, so a setter called before the view is inflated still takes
 * effect. The message can also come from the argument bundle, which onCreate reads before
 * onCreateView runs.
 */
package com.raltatia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

/**
 * Fragment displaying a loading message
 */
public class LoadingFragment extends Fragment {
    private static final String ARG_MESSAGE = "message";

    private String mMessage;

    /**
     * These flags start as false, so a new fragment shows the logo, the tagline and the main text
     * view rather than the alternate one.
     */
    private boolean mLogoHidden = false;
    private boolean mTaglineHidden = false;
    private boolean mAlternateMessage = false;

    private TextView mTextView;
    private ImageView mImageView;
    private TextView mTaglineView;
    private TextView mAlternateView;

    /**
     * Stores the message in the argument bundle, and onCreate copies it back into mMessage, so the
     * text is restored when the fragment is recreated from its arguments.
     */
    public static LoadingFragment newInstance(String message) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public LoadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMessage = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_loading, container, false);

        mTextView = (TextView) parent.findViewById(R.id.loading_text);
        // Both text views get the same message, and mAlternateMessage only decides which one is
        // visible, so exactly one of the two is shown.
        mTextView.setVisibility(mAlternateMessage ? View.GONE : View.VISIBLE);
        mTextView.setText(mMessage);

        mAlternateView = (TextView) parent.findViewById(R.id.loading_alternate);
        mAlternateView.setVisibility(mAlternateMessage ? View.VISIBLE : View.GONE);
        mAlternateView.setText(mMessage);

        mImageView = (ImageView) parent.findViewById(R.id.loading_image);
        mImageView.setVisibility(mLogoHidden ? View.GONE : View.VISIBLE);

        mTaglineView = (TextView) parent.findViewById(R.id.loading_tagline);
        mTaglineView.setVisibility(mTaglineHidden ? View.GONE : View.VISIBLE);

        return parent;
    }

    /**
     * Setter for custom message
     *
     * @param msg String with the custom message to display
     */
    public void setMessage(String msg) {
        // The view fields stay null until onCreateView runs; until then only the field is stored,
        // and onCreateView applies it later.
        mMessage = msg;

        if (mTextView != null) {
            mTextView.setText(mMessage);
        }
        if (mAlternateView != null) {
            mAlternateView.setText(mMessage);
        }
    }

    /**
     * Setter to define if Raltatia icon is displayed
     */
    public void setLogoHidden(boolean status) {
        mLogoHidden = status;

        if (mImageView != null) {
            mImageView.setVisibility(mLogoHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Setter to define if Raltatia tagline is displayed
     */
    public void setTaglineHidden(boolean status) {
        mTaglineHidden = status;

        if (mTaglineView != null) {
            mTaglineView.setVisibility(mTaglineHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Setter for message type
     */
    public void setAlternateMessage(boolean status) {
        // Toggling swaps visibility between the two text views, and both already hold the message,
        // so no text needs to be set again.
        mAlternateMessage = status;

        if (mTextView != null) {
            mTextView.setVisibility(mAlternateMessage ? View.GONE : View.VISIBLE);
        }
        if (mAlternateView != null) {
            mAlternateView.setVisibility(mAlternateMessage ? View.VISIBLE : View.GONE);
        }
    }
}
