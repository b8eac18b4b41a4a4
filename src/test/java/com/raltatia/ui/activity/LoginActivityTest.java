package com.raltatia.ui.activity;

import android.widget.EditText;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity mActivity;

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    private void logIn(String username, String password) {
        ((EditText) mActivity.findViewById(R.id.username)).setText(username);
        ((EditText) mActivity.findViewById(R.id.password)).setText(password);
        mActivity.login(null);
    }

    @Test
    public void rightPasswordLogsInAndGoesHome() throws Exception {
        logIn("demo", "demo1234");

        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.isFinishing();
            }
        }));
        assertTrue(Api.getInstance(mActivity).isLoggedIn());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStaysWithTheReasonOnThePassword() throws Exception {
        final EditText password = (EditText) mActivity.findViewById(R.id.password);
        logIn("demo", "wrong");

        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return password.getError() != null;
            }
        }));
        assertFalse(Api.getInstance(mActivity).isLoggedIn());
        assertFalse(mActivity.isFinishing());
    }
}
