package com.raltatia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.welcome.WelcomeActivity;

/**
 * This class shows a custom error screen.
 */
public class ErrorFragment extends Fragment {
    /**
     * Keys shared by newInstance and onCreate. Only title and message travel in the arguments, so
     * button text and listener are not restored when the fragment is recreated.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private String mTitle;
    private CharSequence mMessage;
    private String mButtonText;
    private View.OnClickListener mButtonClickListener;

    private View mErrorFrame;
    private TextView mMessageView;
    private Button mButton;
    private TextView mTitleView;

    public static ErrorFragment newInstance(String title, CharSequence message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so setup
     * belongs in newInstance and the setters.
     */
    public ErrorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each update method does nothing until its view exists, so values set before this point
        // are applied here.
        View root = inflater.inflate(R.layout.fragment_error, container, false);

        mErrorFrame = root.findViewById(R.id.error_fragment);
        mMessageView = (TextView) root.findViewById(R.id.error_message);
        updateMessage();

        mButton = (Button) root.findViewById(R.id.button);
        updateButton();

        mTitleView = (TextView) root.findViewById(R.id.title);
        updateTitle();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist, they replace any title or message set before onCreate, even with
        // null.
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mMessage = getArguments().getCharSequence(ARG_MESSAGE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onCreateView, where updateButton already gave the button focus; this moves
        // focus to the frame.
        mErrorFrame.requestFocus();
    }

    /**
     * Setter for the error title
     *
     * @param title String containing the error title
     */
    public void setTitle(String title) {
        mTitle = title;
        updateTitle();
    }

    /**
     * Getter for the error title
     *
     * @return String containing the error title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Setter for the error message
     *
     * @param message CharSequence displaying the error message
     */
    public void setMessage(CharSequence message) {
        mMessage = message;
        updateMessage();
    }

    /**
     * Getter for the error message
     *
     * @return CharSequence displaying the error message
     */
    public CharSequence getMessage() {
        return mMessage;
    }

    /**
     * Setter for the button text
     *
     * @param text String containing the button text
     */
    public void setButtonText(String text) {
        mButtonText = text;
        updateButton();
    }

    /**
     * Getter for the button text
     *
     * @return String containing the button text
     */
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * Setter for button click listener, called implicitly when button is clicked
     */
    public void setButtonClickListener(View.OnClickListener clickListener) {
        mButtonClickListener = clickListener;
        updateButton();
    }

    /**
     * Getter for the button click listener, called implicitly when button is clicked
     */
    public View.OnClickListener getButtonClickListener() {
        return mButtonClickListener;
    }

    /**
     * Reset to default message action
     */
    public void setButtonDefaultAction() {
        // getResources here and getActivity in the click handler both require the fragment to be
        // attached.
        setButtonText(getResources().getString(R.string.dismiss_error));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void updateTitle() {
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
            // A null or empty title hides the view; any other value shows it.
            mTitleView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateMessage() {
        if (mMessageView != null) {
            mMessageView.setText(mMessage);
            mMessageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateButton() {
        if (mButton != null) {
            mButton.setText(mButtonText);
            mButton.setOnClickListener(mButtonClickListener);
            // The listener is attached even while the button is hidden; only empty text decides
            // visibility.
            mButton.setVisibility(TextUtils.isEmpty(mButtonText) ? View.GONE : View.VISIBLE);
            mButton.requestFocus();
        }
    }
}
