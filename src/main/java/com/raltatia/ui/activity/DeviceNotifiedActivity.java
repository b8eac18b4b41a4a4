package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.welcome.WelcomeActivity;

/**
 * Full-screen notice that DeviceNotifier opens with the backend's verdict on this device. TYPE
 * picks the notice; TITLE and MESSAGE carry the texts for the account and device notices, MESSAGE
 * the upgrade link for the playback time limit, and a forced logout carries neither.
 */
public class DeviceNotifiedActivity extends AppCompatActivity {

    public static final int TYPE_ACCOUNT_LOCKED = 258;
    public static final int TYPE_DEVICE_LOCKED = 259;
    public static final int TYPE_PLAYBACK_TIME_LIMIT = 260;
    public static final int TYPE_FORCED_LOGOUT = 261;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_notified);

        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");

        switch (intent.getIntExtra("TYPE", 0)) {
            case TYPE_PLAYBACK_TIME_LIMIT:
                title = getString(R.string.device_notified_playback_limit_title);
                message = String.format(getString(R.string.device_notified_playback_limit_message), message);
                break;
            case TYPE_FORCED_LOGOUT:
                title = getString(R.string.device_notified_logout_title);
                message = getString(R.string.device_notified_logout_message);
                break;
            case TYPE_ACCOUNT_LOCKED:
            case TYPE_DEVICE_LOCKED:
            default:
                break;
        }

        ((TextView) findViewById(R.id.device_notified_title)).setText(title);
        ((TextView) findViewById(R.id.device_notified_message)).setText(message);
    }

    /**
     * Goes back to the home screen, which checks in the device again when it resumes.
     */
    public void goHome(View view) {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
