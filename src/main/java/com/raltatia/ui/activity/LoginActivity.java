/*
 * Log-in screen that checks both fields before sending the username and password with Api.login.
 * When the answer's status is 200, it stores the returned key and name and goes back to
 * WelcomeActivity. Any other status puts the answer's reason on the password field. An unreadable
 * answer or a failed call hides the form behind an ErrorFragment.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen. On success the auth key is stored with Utils.login and the home screen comes
 * back with the logged-in menu; it also leads to registering and to resending the activation
 * e-mail.
 */
public class LoginActivity extends NetworkDisconnectedActivity {

    private static final String TAG = LoginActivity.class.getName();

    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // History is cleared on every resume, not just on first creation.
        History history = History.getInstance(this);
        history.clearHistory();
    }

    /**
     * Both fields must be filled before the request is made. A refused log-in puts the server's
     * reason on the password field.
     */
    public void login(View view) {
        String username = mUsername.getText().toString();
        // The username is checked first, so it is reported before the password. The early return
        // keeps any request from being sent while a field is empty.
        if (username.isEmpty()) {
            mUsername.setError(getString(R.string.validate_username_empty));
            mUsername.requestFocus();
            return;
        } else {
            // Clears an error left over from an earlier attempt.
            mUsername.setError(null);
        }

        String password = mPassword.getText().toString();
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.validate_password_empty));
            mPassword.requestFocus();
            return;
        } else {
            mPassword.setError(null);
        }

        // Api is a single shared instance. Passing the application context keeps this activity
        // from being held by it.
        Api api = Api.getInstance(getApplicationContext());
        api.login(username, password, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Api hands non-2xx answers that have a JSON body to this listener too. So a
                    // refused log-in (status 401, with title and reason) arrives here and not at
                    // the error listener.
                    if (response.getInt("status") == 200) {
                        // Once the key is stored, every later Api request carries it in the
                        // X-Api-Auth-Key header.
                        Utils.login(LoginActivity.this, response.getString("auth_key"), response.getString("username"));

                        Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
                        // CLEAR_TOP brings an existing home screen forward and closes the screens
                        // above it. finish closes this screen in any case.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        mPassword.setError(response.getString("reason"));
                        mPassword.requestFocus();
                    }
                } catch (JSONException e) {
                    // Reached when the body lacks status, auth_key, username or reason.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String title = LoginActivity.this.getResources().getString(R.string.json_error_title);
                    String message = LoginActivity.this.getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only failures without a JSON body reach this listener, such as a timeout or no
                // connection.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = LoginActivity.this.getResources().getString(R.string.communication_error_title);
                String message = LoginActivity.this.getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    public void launchRegister(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void launchResendActivationEmail(View view) {
        Intent intent = new Intent(this, ResendActivationEmailActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the form and shows an ErrorFragment in the container instead.
     */
    private void showErrorFragment(String title, CharSequence message) {
        // The form is hidden, not removed, so the container can show the error in its place.
        View layout = findViewById(R.id.login);
        layout.setVisibility(View.GONE);
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        transaction.commit();
        // Runs the replace at once, so the fragment is attached before setButtonDefaultAction is
        // called on it.
        fragmentManager.executePendingTransactions();

        errorFragment.setButtonDefaultAction();
    }
}
