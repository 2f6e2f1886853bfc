package com.galvevia;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the stand-in backend of stubs/server, on R.string.url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static Server server;

    @BeforeClass
    public static void startServer() {
        if (server == null) server = Server.start(8686);
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through LoginActivity's form, as a user would, and waits until the login is stored. */
    protected void login(String nick, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_nick)).setText(nick);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor(() -> prefs().getInt("uid", 0) != 0);
    }

    /** The app's private preferences, where the login is kept. */
    protected android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("com.galvevia", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while the app's requests run in the background. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
