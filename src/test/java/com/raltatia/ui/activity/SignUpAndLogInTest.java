/*
 * Drives the register, resend activation e-mail, log in and My Account screens through Robolectric
 * against the BackendServer that setUp starts and tearDown stops around each test. Screens are
 * reached as a user would reach them: open clicks the view or menu item showing a text, waits for
 * the started intent and starts that screen through Screens.start. The waiting helpers shown,
 * await and awaitNextStarted poll through BackendTestSupport.await, because field errors, toasts
 * and new screens appear only once the backend's answer is handled. Local checks run in form order
 * before any request; server answers mark fields or show a toast.
 */
package com.raltatia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.raltatia.ui.R;
import com.raltatia.ui.Screens;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.raltatia.ui.Screens.home;
import static com.raltatia.ui.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, resend the activation e-mail, log in and my account, each from the home screen's
 * menu against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndLogInTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void registerChecksTheFieldsThenTheServerMarksTheFirstFieldNamed() throws Exception {
        // Register's own Log In link starts LoginActivity; awaitNextStarted consumes that intent,
        // so the later check for WelcomeActivity sees only what registering started.
        Activity register = open(open(home(), "Log In"), "Register");
        click(register, "Log In");
        assertEquals(LoginActivity.class.getName(), awaitNextStarted(register).getComponent().getClassName());
        EditText username = field(register, R.id.username);
        EditText email = field(register, R.id.email);
        EditText password = field(register, R.id.password);

        // Local checks stop at the first empty field: with all three empty only username is
        // marked; once it is filled its error clears and e-mail is flagged next.
        click(register, "Register");
        assertEquals("Please enter a username.", String.valueOf(username.getError()));
        username.setText("demo");
        click(register, "Register");
        assertNull(username.getError());
        assertEquals("Please enter your e-mail.", String.valueOf(email.getError()));
        email.setText("new@vendor.example");
        click(register, "Register");
        assertEquals("Please enter a password.", String.valueOf(password.getError()));

        // With every field filled the request reaches the server, which refuses the taken name;
        // only username is marked, even though "123" is short.
        password.setText("123");
        field(register, R.id.affiliateId).setText("42");
        click(register, "Register");
        await(username, "This username is already taken.");
        assertNull(password.getError());
        assertEquals("Please correct the marked fields.", ShadowToast.getTextOfLatestToast());

        username.setText("newuser");
        click(register, "Register");
        // After the name is changed, the server's next answer marks the password length instead.
        await(password, "Use at least 6 characters.");

        password.setText("secret1");
        click(register, "Register");
        Intent home = awaitNextStarted(register);
        assertEquals(WelcomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(register.getString(R.string.registration_successful), ShadowToast.getTextOfLatestToast());
        // The affiliate id typed in the form is stored with the new user on the backend under
        // affiliate_id.
        assertEquals("42", BackendServer.get().users.get("newuser").getString("affiliate_id"));
    }

    @Test
    public void resendActivationEmailChecksTheAddressThenOpensLogIn() throws Exception {
        Activity resend = open(open(home(), "Log In"), "Resend activation e-mail");
        EditText email = field(resend, R.id.email);

        click(resend, "Send activation e-mail");
        assertEquals("Please enter your e-mail.", String.valueOf(email.getError()));
        email.setText("demo@vendor");
        click(resend, "Send activation e-mail");
        assertEquals("Please enter a valid e-mail.", String.valueOf(email.getError()));

        email.setText("demo@vendor.example");
        click(resend, "Send activation e-mail");
        // On success the screen opens LoginActivity, clears the field's error and empties the
        // field.
        Intent login = awaitNextStarted(resend);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(email.getError());
        assertEquals("", email.getText().toString());
        assertEquals("The activation e-mail has been sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInRefusesAWrongPasswordThenStoresTheKeyAndHomeShowsMyAccount() throws Exception {
        Activity login = open(home(), "Log In");
        EditText password = field(login, R.id.password);
        field(login, R.id.username).setText("demo");
        password.setText("wrong");
        click(login, "Log In");
        // A wrong password only marks the password field; no login is stored.
        await(password, "Wrong username or password");
        assertFalse(Api.getInstance(login).isLoggedIn());

        password.setText("demo1234");
        click(login, "Log In");
        // The start call shows the home screen started by the successful login, and the login
        // screen finishes itself.
        Activity home = start(awaitNextStarted(login));
        assertTrue(login.isFinishing());
        assertTrue(Api.getInstance(login).isLoggedIn());
        assertEquals("demo", PreferenceManager.getDefaultSharedPreferences(login).getString(Api.PREFERENCE_USERNAME, null));
        shown(home, "My Account");
        // find searches the whole window once, without waiting, so Log In must already be gone by
        // the time My Account has appeared.
        assertNull(find(home.getWindow().getDecorView(), null, "Log In"));
    }

    @Test
    public void myAccountShowsWhoIsLoggedInAndLogsOut() throws Exception {
        // Logging in before the screen opens makes the home menu offer My Account.
        BackendTestSupport.loginDemo();

        Activity account = open(home(), "My Account");
        assertEquals("Logged in as demo", ((TextView) account.findViewById(R.id.account_username)).getText().toString());
        click(account, "Log Out");
        assertFalse(Api.getInstance(account).isLoggedIn());
        Activity home = start(awaitNextStarted(account));
        shown(home, "Log In");
        assertNull(find(home.getWindow().getDecorView(), null, "My Account"));
    }

    @Test
    public void anErrorThatComesAfterTheUserLeftTheSignUpScreensShowsOnReturnOrNowhere() throws Exception {
        // With BackendServer stopped, each request sent here ends in a communication error.
        BackendServer.stop();
        // Each screen runs twice: once only stopped, once also destroyed before the error arrives.
        for (boolean destroy : new boolean[]{false, true}) {
            leaveWhileSending(Robolectric.buildActivity(RegisterActivity.class), "Register", destroy,
                    R.id.username, "newuser", R.id.email, "new@vendor.example", R.id.password, "secret1");
            leaveWhileSending(Robolectric.buildActivity(ResendActivationEmailActivity.class), "Send activation e-mail", destroy,
                    R.id.email, "demo@vendor.example");
        }
    }

    /**
     * Fills the fields and sends; the screen stops (or is destroyed) before the request goes out,
     * then the communication error comes and, where the screen is still there, shows on return.
     */
    private static void leaveWhileSending(ActivityController<? extends FragmentActivity> controller, String button,
                                          boolean destroy, Object... fields) throws Exception {
        FragmentActivity activity = controller.setup().get();
        for (int i = 0; i < fields.length; i += 2) {
            field(activity, (Integer) fields[i]).setText((String) fields[i + 1]);
        }
        // Stopping the activity's request queue holds the request, so the screen can leave before
        // any answer; the finished listener records when it completes after queue.start.
        RequestQueue queue = Api.getInstance(activity).getRequestQueue();
        final List<Object> answered = new ArrayList<>();
        queue.addRequestFinishedListener(answered::add);
        queue.stop();
        click(activity, button);
        // The error is delivered after the screen has saved state and stopped; only the
        // undestroyed screen is restarted and must show it then.
        controller.pause().saveInstanceState(new Bundle()).stop();
        if (destroy) {
            controller.destroy();
        }
        queue.start();
        // In the destroyed case the test checks only that the request finished, with no screen
        // left to show anything.
        assertTrue(BackendTestSupport.await(() -> !answered.isEmpty()));
        if (!destroy) {
            controller.restart().resume();
            Screens.awaitShown(activity, "Communication error");
        }
    }

    /** Clicks what shows text, then starts the screen that the click started. */
    private static Activity open(Activity activity, String text) throws Exception {
        click(activity, text);
        return start(awaitNextStarted(activity));
    }

    /** Clicks the clickable view, or the menu item, that shows text. */
    private static void click(Activity activity, String text) throws Exception {
        shown(activity, text).performClick();
    }

    /** Waits until the screen shows text, e.g. once the home menu is filled, and returns its clickable view. */
    private static View shown(final Activity activity, final String text) throws Exception {
        // The one-element array lets the anonymous Callable hand the found view back out.
        final View[] view = new View[1];
        assertTrue(text + " is not shown", BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                view[0] = find(activity.getWindow().getDecorView(), null, text);
                return view[0] != null;
            }
        }));
        return view[0];
    }

    /**
     * Walks the view tree depth first, carrying the nearest view with a click listener, which may
     * be the view itself; for the first TextView whose text equals text it returns that clickable
     * view, so a label inside a clickable row yields the row. A matching TextView without a
     * clickable ancestor is passed over and the search goes on; null means no match.
     */
    private static View find(View view, View clickable, String text) {
        clickable = view.hasOnClickListeners() ? view : clickable;
        if (clickable != null && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return clickable;
        }
        // The instanceof test in the loop condition makes a leaf view run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), clickable, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Waits for any error on the field, then compares it, so an unexpected message fails on
     * assertEquals instead of by timeout.
     */
    private static void await(final EditText field, String error) throws Exception {
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getError() != null;
            }
        }));
        assertEquals(error, String.valueOf(field.getError()));
    }

    /**
     * Each poll advances the main looper by 100 ms so posted and delayed work, such as delivering
     * the response, runs between checks; the intent found is removed from the shadow's queue.
     */
    private static Intent awaitNextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        final ShadowActivity shadow = shadowOf(activity);
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next[0] = shadow.getNextStartedActivity();
                return next[0] != null;
            }
        }));
        return next[0];
    }
}
