package com.raltatia.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;

/**
 * My account: who is logged in, and logging out, after which the app starts again on its home
 * screen with the log-in item.
 */
public class AccountActivity extends NetworkDisconnectedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        String username = PreferenceManager.getDefaultSharedPreferences(this).getString(Api.PREFERENCE_USERNAME, "");
        TextView usernameView = (TextView) findViewById(R.id.account_username);
        usernameView.setText(String.format(getString(R.string.account_logged_in_as), username));
    }

    public void logout(View view) {
        Utils.logout(this, true);
        finish();
    }
}
