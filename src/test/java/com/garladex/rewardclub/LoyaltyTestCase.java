/*
 * Base for the loyalty tests. Before each test it logs in and copies the server's settings rows
 * into local MobileSetting records. It offers helpers that start activities through Robolectric,
 * follow the intents they start, and wait for or operate dialogs, toasts and lists. The waiting
 * helpers poll through waitUntil, and the click helpers idle the main looper afterwards so work a
 * click posted has run before the test asserts.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.db.MobileSetting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The loyalty tests' common steps: a logged-in member and ways to walk the screens. */
public abstract class LoyaltyTestCase extends ServerTestCase {
    @Before
    public void logIn() throws Exception {
        // Runs before each test, so every test starts logged in with settings stored as if the
        // splash had run. A test that changes a flag on the server must rerun the splash for the
        // change to reach local storage.
        loginAs(EMAIL, PASSWORD);
        AppUtils.putPreference(context(), "HOME_LOGO", "");
        // The settings rows, as the splash stores them from getSettings.
        JSONArray rows = server.state.getJSONArray("settings");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            new MobileSetting(r.getString("key1"), r.getString("key2"), r.getString("key3"), r.getString("value1"),
                    r.getString("value2"), r.getString("value3")).save();
        }
    }

    /** The member's scans, vouchers or redemptions as the server holds them. */
    protected JSONArray held(String key) throws Exception {
        // Reads from the first member in the server's state.
        return server.state.getJSONArray("members").getJSONObject(0).getJSONArray(key);
    }

    /**
     * android.R.id.button1 is the id Android gives an alert dialog's positive button.
     */
    protected static final int OK = android.R.id.button1;

    protected static Intent intent(Class<?> screen) {
        return new Intent(context(), screen);
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return start(type, intent(type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen that the given one opened last, checking its type. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Taking the intent removes it from the queue, so a second call sees the intent started
        // after it. With none started, next is null and the test fails on getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** Waits for a dialog other than a progress spinner to show, and returns it. */
    protected static Dialog dialog() throws Exception {
        // The SpotsDialog spinner shows during loads, so it is skipped; otherwise the helper could
        // return the spinner before the real dialog appears.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof dmax.dialog.SpotsDialog));
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idling runs what the click posted, such as a dismissal or a started request, before the
        // caller checks the result.
        idle();
    }

    /** Types the code into the merchant-code dialog and confirms it. */
    protected static void enter(Dialog codeDialog, String code) {
        ((EditText) codeDialog.findViewById(R.id.etCode)).setText(code);
        click(codeDialog, R.id.btnSave);
    }

    protected static String message(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static String toastAfter(Runnable action) throws Exception {
        // Clearing the last toast first keeps a toast from an earlier step from ending the wait at
        // once.
        ShadowToast.reset();
        action.run();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static ListView listOf(Activity activity) throws Exception {
        final ListView list = activity.findViewById(android.R.id.list);
        // A list with no adapter or zero rows means the load has not landed yet.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps row i the way a finger does, with the row's own view. */
    protected static void tapRow(ListView list, int i) {
        // The row view comes from the adapter with no recycled view, and the adapter's own item id
        // is passed, so the click listener sees the position and id a real tap gives.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** The first view of the type in the dialog, depth first. */
    protected static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    protected static String string(int id) {
        return context().getString(id);
    }
}
