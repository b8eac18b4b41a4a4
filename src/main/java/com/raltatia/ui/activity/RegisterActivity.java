/*
 * Collects a username, email, password and optional affiliate id, checks locally that the first
 * three are non-empty, then sends all four through the shared Api's register call and reacts to
 * the JSON reply it delivers. A reply with status 200 shows a toast and opens WelcomeActivity. A
 * reply with status 400 shows the server's reason and marks one field with the server's message.
 * Any other status, a malformed reply or a transport failure hides the form and puts an
 * ErrorFragment in the container. Each time the screen returns to the front, onResume empties the
 * History store.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends NetworkDisconnectedActivity {

    private static final String TAG = RegisterActivity.class.getName();

    /**
     * Bound once in onCreate. register and its reply listeners read these fields, and server-side
     * field errors are pinned back onto them, so they must be set before register can run.
     */
    private EditText mUsername;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mAffiliateId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mUsername = (EditText) findViewById(R.id.username);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mAffiliateId = (EditText) findViewById(R.id.affiliateId);

        final CheckBox showPassword = (CheckBox)findViewById(R.id.showPassword);
        // Both branches keep TYPE_CLASS_TEXT and only change the variation, so the same text is
        // shown either in plain characters or masked.
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                if(checkBox.isChecked()){
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to this screen, not only after creation, so the history is
        // emptied each time the form comes back into view.
        History history = History.getInstance(this);
        history.clearHistory();
    }

    /**
     * Fields are checked in the order username, email, password, and the first empty one ends the
     * call with its error and focus. For example, username "ann" with an empty email clears the
     * username error, marks the email and never checks the password. The View argument is not
     * used.
     */
    public void register(View view){
        String username = mUsername.getText().toString();

        if(username.isEmpty()){
            mUsername.setError(getString(R.string.validate_username_empty));
            mUsername.requestFocus();
            return;
        } else {
            // Clearing the error removes a marker left by an earlier attempt, whether that marker
            // came from this check or from the server.
            mUsername.setError(null);
        }

        String email = mEmail.getText().toString();
        if(email.isEmpty()){
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
            return;
        } else {
            mEmail.setError(null);
        }

        String password = mPassword.getText().toString();
        if(password.isEmpty()){
            mPassword.setError(getString(R.string.validate_password_empty));
            mPassword.requestFocus();
            return;
        } else {
            mPassword.setError(null);
        }

        // The affiliate id is not validated, and an empty box is sent as an empty string.
        String affiliateId = mAffiliateId.getText().toString();

        Api api = Api.getInstance(getApplicationContext());

        api.register(username, email, password, affiliateId,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());

                    try {
                        // The status comes from a field in the JSON body. If that field is missing
                        // or not numeric, getInt throws and the catch block below shows the JSON
                        // error fragment.
                        int status = response.getInt("status");
                        // On success this activity is not finished, so it stays beneath
                        // WelcomeActivity.
                        if (status == 200) {
                            Toast.makeText(getApplicationContext(), getString(R.string.registration_successful), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);

                        } else if (status == 400) {
                            Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_LONG).show();

                            // Only the first key found in the order username, email, password,
                            // affiliate_id is shown, and only the first message in its array. For
                            // example, {"email":["taken"],"password":["short"]} marks only the
                            // email field with "taken". If a 400 reply has no "errors" object,
                            // this line throws after the toast has already appeared.
                            JSONObject errors = response.getJSONObject("errors");
                            if (errors.has("username")) {
                                JSONArray usernameErrors = errors.getJSONArray("username");
                                String usernameError = usernameErrors.getString(0);
                                mUsername.setError(usernameError);
                                mUsername.requestFocus();

                            } else if (errors.has("email")) {
                                JSONArray emailErrors = errors.getJSONArray("email");
                                String emailError = emailErrors.getString(0);
                                mEmail.setError(emailError);
                                mEmail.requestFocus();

                            } else if (errors.has("password")) {
                                JSONArray passwordErrors = errors.getJSONArray("password");
                                String passwordError = passwordErrors.getString(0);
                                mPassword.setError(passwordError);
                                mPassword.requestFocus();

                            } else if (errors.has("affiliate_id")) {
                                JSONArray affiliateIdErrors = errors.getJSONArray("affiliate_id");
                                String affiliateIdError = affiliateIdErrors.getString(0);
                                mAffiliateId.setError(affiliateIdError);
                                mAffiliateId.requestFocus();
                            }

                        } else {
                            // The status number is read as text to build a title such as "500.
                            // Server Error", and the "reason" field becomes the body.
                            String title = response.getString("status") + ". " + response.getString("title");
                            String message = response.getString("reason");

                            showErrorFragment(title, message);
                        }
                    } catch (JSONException e) {
                        // The log falls back to toString when the exception carries no message, so
                        // the line is never blank.
                        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                        String title = RegisterActivity.this.getResources().getString(R.string.json_error_title);
                        String message = RegisterActivity.this.getResources().getString(R.string.json_error_message);
                        showErrorFragment(title, message);

                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This path is taken when no usable reply arrives, and it uses the
                    // communication error strings instead of the server's title.
                    Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                    String title = RegisterActivity.this.getResources().getString(R.string.communication_error_title);
                    String message = RegisterActivity.this.getResources().getString(R.string.communication_error_details);
                    showErrorFragment(title, message);
                }
            });
    }

    /**
     * LoginActivity is started on top of this screen, which is not finished.
     */
    public void launchLogin(View view){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void showErrorFragment(String title, CharSequence message) {
        // A reply that arrives after the screen was destroyed has nowhere to show.
        if (isDestroyed()) {
            return;
        }

        View layout = findViewById(R.id.register);
        // The form is hidden so that only the fragment shows, and nothing in this class makes the
        // form visible again.
        layout.setVisibility(View.GONE);
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        // A reply may arrive after the user left the screen, once its state was saved.
        transaction.commitAllowingStateLoss();
        // Running the pending transaction at once adds the fragment before setButtonDefaultAction
        // is called on it.
        fragmentManager.executePendingTransactions();

        errorFragment.setButtonDefaultAction();
    }
}
