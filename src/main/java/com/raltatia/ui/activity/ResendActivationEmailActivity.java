/*
 * Asks for an email, rejects it locally if it is empty or does not match the platform's email
 * pattern, then asks the shared Api to resend the activation email. A reply with status 200 clears
 * the field, shows a toast and opens LoginActivity. Any other status, a malformed reply or a
 * transport failure hides the form and shows an ErrorFragment in the container, in the same way as
 * registration. Each time the screen returns to the front, onResume empties the History store.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendActivationEmailActivity extends NetworkDisconnectedActivity {

    private static final String TAG = ResendActivationEmailActivity.class.getName();

    /**
     * Bound in onCreate and read both by sendEmail and by its reply listener.
     */
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_activation_email);
        mEmail = (EditText) findViewById(R.id.email);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the history is emptied whenever this screen comes back
        // into view.
        History history = History.getInstance(this);
        history.clearHistory();
    }

    public void sendEmail(View view){
        String email = mEmail.getText().toString();

        // The emptiness check comes first so that a blank box gets its own message. A non-empty
        // value such as "user@" passes that check, fails Patterns.EMAIL_ADDRESS and gets the
        // invalid-email error.
        if (email.isEmpty()) {
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.validate_email_invalid));
            mEmail.requestFocus();
            return;
        } else {
            mEmail.setError(null);
        }

        Api api = Api.getInstance(getApplicationContext());
        api.resendActivationEmail(email, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, response.toString());

            try {
                // A missing or non-numeric "status" throws, and the catch block turns that into
                // the JSON error fragment.
                if (response.getInt("status") == 200) {
                    // The field is cleared before leaving, so a return to this screen does not
                    // show the address that was already sent.
                    mEmail.setText("");
                    Toast.makeText(getApplicationContext(), R.string.activation_email_sent, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(ResendActivationEmailActivity.this, LoginActivity.class);
                    startActivity(intent);

                } else {
                    // The title is built as status plus title, for example "404. Not Found", and
                    // the server's "reason" field becomes the message.
                    String title = response.getString("status") + ". " + response.getString("title");
                    String message = response.getString("reason");

                    showErrorFragment(title, message);
                }
            } catch (JSONException e) {
                Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                String title = ResendActivationEmailActivity.this.getResources().getString(R.string.json_error_title);
                String message = ResendActivationEmailActivity.this.getResources().getString(R.string.json_error_message);
                showErrorFragment(title, message);

            }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = ResendActivationEmailActivity.this.getResources().getString(R.string.communication_error_title);
                String message = ResendActivationEmailActivity.this.getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            } });
    }

    private void showErrorFragment(String title, CharSequence message) {
        // A reply that arrives after the screen was destroyed has nowhere to show.
        if (isDestroyed()) {
            return;
        }

        // The form is hidden and nothing here restores it, so after an error only the fragment is
        // visible.
        View layout = findViewById(R.id.resend_activation_email);
        layout.setVisibility(View.GONE);
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        // A reply may arrive after the user left the screen, once its state was saved.
        transaction.commitAllowingStateLoss();
        // The transaction is executed immediately so the fragment is in place before
        // setButtonDefaultAction is called.
        fragmentManager.executePendingTransactions();

        errorFragment.setButtonDefaultAction();
    }
}
