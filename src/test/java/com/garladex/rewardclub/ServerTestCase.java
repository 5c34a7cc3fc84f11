/*
 * Base class for the Robolectric tests that use the app's SOAP client. Before each test it starts
 * a ClubServer on a port chosen by the system, points SoapCall.address at it, and stops it
 * afterwards. Subclasses share the server field and helpers for several jobs: running the main
 * looper while background work goes on, waiting for AsyncTask work, driving paged lists, and
 * signing in through SoapCall. Another helper rebuilds an activity from saved state while its
 * loads are held back.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import clubserver.ClubServer;

/**
 * Starts the server stand-in on a free port for each test and points SoapCall at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected static final String EMAIL = "andi@example.com";
    /**
     * The first member in the server state starts with this password, as ResetPasswordTest
     * asserts.
     */
    protected static final String PASSWORD = "Rahasia123";
    /** A SoapCall.address where no server listens: each call fails with "Connection refused". */
    protected static final String NO_NETWORK = "http://127.0.0.1:1/ClubService";
    /**
     * Tests that restart the server reassign this field, so stopServer stops whichever server is
     * current.
     */
    protected ClubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is why the address is read from url()
        // after start.
        server = ClubServer.start(0);
        SoapCall.address = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, while background tasks go on, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1600 rounds with 25 ms sleeps between them, about 40 seconds of sleeping, before
        // failing with "timed out".
        for (int i = 0; i < 1600; i++) {
            // Idling before the first check means a condition that already holds costs no sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Scrolls the list to its last row and lets it stop there, which asks for the next page. */
    protected static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the last row is really on screen before the scroll listener is told the list
        // has come to rest.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        // The list's own scroll listener is called directly with SCROLL_STATE_IDLE, as when a
        // user's scroll stops.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of the type under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, and only ViewGroups are descended into; null
        // comes back when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs in through the app's own SoapCall and stores the ids as LoginFragment does. */
    protected static void loginAs(String email, String password) throws Exception {
        // call.response is read right after construction, so the request has finished by then. A
        // reply without authenticationID or memberID throws JSONException.
        SoapCall call = new SoapCall("login", Arrays.asList(new Pair<String, Object>("password", password),
                new Pair<String, Object>("email", email), new Pair<String, Object>("firebase_token", null)));
        JSONObject reply = new JSONObject(call.response);
        AppUtils.putPreference(context(), "AUTH_ID", reply.getString("authenticationID"));
        AppUtils.putPreference(context(), "MEMBER_ID", reply.getString("memberID"));
    }

    /** Waits, without running the main looper, until the tasks started so far have done their background work. */
    protected static void awaitBackground() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this countdown runs only
        // after every earlier task has finished its background part. Their results still wait on
        // the un-idled main looper, and the wait never ends if a task never finishes.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    /** Loads the next page: its rows reach the adapter only on the UI thread, and the list keeps its place. */
    protected static void loadNextPage(ListView list, int before, int after) throws Exception {
        scrollToEnd(list);
        // The first visible row is kept to prove the list holds its place when rows are appended.
        int first = list.getFirstVisiblePosition();
        awaitBackground();
        // For example, with before 20 and after 40, the adapter still reports 20 once background
        // work is done. It reaches 40 only when waitUntil idles the looper, and the first visible
        // row must not have moved.
        assertEquals(before, list.getAdapter().getCount());
        waitUntil(() -> list.getCount() == after);
        assertEquals(first, list.getFirstVisiblePosition());
    }

    /**
     * Opens the screen, then destroys it and builds it again from its saved state (as a rotation,
     * or the system reclaiming it, does) while its first loads are on their way: the server answers
     * once the screen has been rebuilt. Meanwhile frames are drawn only as the clock moves on, so a
     * loading spinner does not keep the main looper busy. Returns the rebuilt screen.
     */
    protected <T extends Activity> T rebuildWhileLoading(Class<T> type) {
        Bundle saved = new Bundle();
        ActivityController<T> rebuilt;
        ShadowChoreographer.setPaused(true);
        // Holding the monitor of server.state across both builds makes any server code that
        // synchronizes on that object wait until the rebuilt activity exists.
        synchronized (server.state) {
            ActivityController<T> first = Robolectric.buildActivity(type).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out, loads started
            // The steps follow the system's order, pause, stop, save, destroy, so the bundle is
            // filled before the activity is destroyed.
            first.pause().stop().saveInstanceState(saved).destroy();
            rebuilt = Robolectric.buildActivity(type).setup(saved);
        }
        ShadowChoreographer.setPaused(false);
        // With the lock released and frames running again, another 100 ms lets the rebuilt screen
        // take the server's answers on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rebuilt.get();
    }
}
