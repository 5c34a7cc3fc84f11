/*
 * Drives the member settings screens through Robolectric against the test server's in-memory
 * state: changing the password, switching language, opening the FAQ, toggling the news feed and
 * logging out. Each test opens MemberActivity on its settings page with startMember and clicks a
 * row. It then follows the Intent that click started with follow, which checks the target class
 * before building that activity. Assertions read both the app side (the AUTH_ID, NEWS and LANGUAGE
 * preferences, toasts, dialogs, Firebase topics) and the server side through server.state.
 * Background work is awaited with waitUntil or awaitBackground, and the main looper is idled after
 * tab switches and dialog clicks so posted work runs before the next assertion.
 */
package com.garladex.rewardclub;

import static com.garladex.rewardclub.MemberTest.fragment;
import static com.garladex.rewardclub.MemberTest.next;
import static com.garladex.rewardclub.MemberTest.signIn;
import static com.garladex.rewardclub.MemberTest.startMember;
import static com.garladex.rewardclub.MemberTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.garladex.rewardclub.activity.ChangelanguageActivity;
import com.garladex.rewardclub.activity.ChangepasswordActivity;
import com.garladex.rewardclub.activity.EditprofileActivity;
import com.garladex.rewardclub.activity.FaqActivity;
import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.fragment.HomeFragment;
import com.garladex.rewardclub.activity.fragment.LoginFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class SettingsTest extends ServerTestCase {
    /**
     * Returns the first member of the live JSON the test server holds. A put on it changes what
     * the server answers, and later reads see what the server stored.
     */
    private JSONObject andi() throws Exception {
        return server.state.getJSONArray("members").getJSONObject(0);
    }

    /**
     * Takes the next Intent the given activity started and fails unless it targets type. It then
     * creates, starts and resumes a new instance with that same Intent, so its extras and flags
     * carry over.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clears any error left by an earlier Save before setting the text, so an error read
     * afterwards comes only from the latest validation; the loop in passwordChecksStopTheChange
     * relies on this.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setError(null);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field shows no error.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * Logs in directly through SoapCall with the test EMAIL and the given password, bypassing the
     * UI, and reads response right after construction. optString yields an empty string when there
     * is no error field, which the tests read as a successful login.
     */
    private static String loginError(String password) throws Exception {
        SoapCall call = new SoapCall("login", Arrays.asList(new android.util.Pair<String, Object>("password", password),
                new android.util.Pair<String, Object>("email", EMAIL), new android.util.Pair<String, Object>("firebase_token", null)));
        return new JSONObject(call.response).optString("error");
    }

    /** AUTH_ID as stored when Save was tapped; the change task replaces it in the background. */
    private String authBeforeSave;

    /**
     * Opens the change-password screen from the settings page, fills the three fields and taps
     * Save. AUTH_ID is recorded just before the tap so a test can compare it with the value the
     * background change writes. It returns without waiting; callers wait for the outcome
     * themselves.
     */
    private ChangepasswordActivity changePassword(String oldPassword, String newPassword, String confirm) throws Exception {
        MemberActivity member = startMember("changepassword");
        member.findViewById(R.id.etChangepassword).performClick();
        ChangepasswordActivity change = follow(member, ChangepasswordActivity.class);
        type(change, R.id.etOldpassword, oldPassword);
        type(change, R.id.etNewpassword, newPassword);
        type(change, R.id.etConfirmpassword, confirm);
        authBeforeSave = AppUtils.getPreference(change, "AUTH_ID");
        change.findViewById(R.id.btnSave).performClick();
        return change;
    }

    @Test
    public void showsVersion() throws Exception {
        // The expected label is built from the installed package's versionName, so the test holds
        // for whatever version the build declares.
        MemberActivity member = startMember("changepassword");
        assertEquals("Version " + member.getPackageManager().getPackageInfo(member.getPackageName(), 0).versionName,
                ((TextView) member.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void changesPasswordAndNewOneLogsIn() throws Exception {
        // Success is checked in order: the activity finishes, the saved toast shows, AUTH_ID now
        // equals the server's authId and differs from the value held before Save, and the finished
        // screen leads back to MemberActivity.
        final ChangepasswordActivity change = changePassword(PASSWORD, "Baru4567", "Baru4567");
        waitUntil(() -> change.isFinishing());
        assertEquals(change.getString(R.string.savedpassword), ShadowToast.getTextOfLatestToast());
        assertEquals(andi().getString("authId"), AppUtils.getPreference(change, "AUTH_ID"));
        assertNotEquals(authBeforeSave, AppUtils.getPreference(change, "AUTH_ID"));
        MemberActivity member = follow(change, MemberActivity.class);
        // Index 3 is the tab holding the settings rows, the same one faqShowsTheTextFromCms
        // selects.
        assertEquals(3, ((ViewPager) member.findViewById(R.id.viewpager)).getCurrentItem());
        // The server is checked both ways: the old password is now refused with invalid_password,
        // and the new one logs in with no error.
        assertEquals("invalid_password", loginError(PASSWORD));
        assertEquals("", loginError("Baru4567"));
    }

    @Test
    public void passwordChecksStopTheChange() throws Exception {
        // The blank old and new fields each get their error. The blank confirmation equals the
        // blank new password, so it gets none.
        ChangepasswordActivity change = changePassword("", "", "");
        assertEquals(change.getString(R.string.oldpassword_blank), error(change, R.id.etOldpassword));
        assertEquals(change.getString(R.string.invalid_password), error(change, R.id.etNewpassword));
        assertNull(error(change, R.id.etConfirmpassword));

        // The latest dialog is kept so that assertSame below can show that none of the refused
        // Saves opened another dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // Each pair is new and confirm. The first pair differs only in the confirmation. The next
        // three match but use letters only, digits only, or seven characters, and each is refused.
        String[][] cases = {{"Baru4567", "Baru4568"}, {"abcdefgh", "abcdefgh"}, {"12345678", "12345678"}, {"Baru456", "Baru456"}};
        for (String[] c : cases) {
            type(change, R.id.etOldpassword, PASSWORD);
            type(change, R.id.etNewpassword, c[0]);
            type(change, R.id.etConfirmpassword, c[1]);
            change.findViewById(R.id.btnSave).performClick();
            // Equal pairs expect the new-password error and no confirm error, and the mismatched
            // pair expects the reverse. c[0] is the assertion message, so a failure names its
            // case.
            assertEquals(c[0], c[0].equals(c[1]) ? change.getString(R.string.invalid_password) : null, error(change, R.id.etNewpassword));
            assertEquals(c[0], c[0].equals(c[1]) ? null : change.getString(R.string.invalid_confirm_password), error(change, R.id.etConfirmpassword));
            assertNull(error(change, R.id.etOldpassword));
        }
        // No dialog appeared during the loop, and the server still holds the original password.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(PASSWORD, andi().getString("password"));

        // A wrong old password passes the local checks but the server refuses it: the failure
        // toast shows, the screen stays open and AUTH_ID is unchanged.
        final ChangepasswordActivity wrong = changePassword("Salah1234", "Baru4567", "Baru4567");
        String auth = AppUtils.getPreference(wrong, "AUTH_ID");
        waitUntil(() -> wrong.getString(R.string.saved_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());
        assertEquals(auth, AppUtils.getPreference(wrong, "AUTH_ID"));
    }

    @Test
    public void chosenLanguageDrivesScreensAndFormLabels() throws Exception {
        MemberActivity member = startMember("changepassword");
        // Runs Indonesian first and then English, so each pass opens with the other language's
        // button checked. The first pass therefore expects English as the starting choice.
        for (String language : new String[] {"in", "en"}) {
            member.findViewById(R.id.etChangelanguage).performClick();
            ChangelanguageActivity choose = follow(member, ChangelanguageActivity.class);
            assertTrue(((android.widget.RadioButton) choose.findViewById(language.equals("in") ? R.id.rbEnglish : R.id.rbIndonesia)).isChecked());
            choose.findViewById(language.equals("in") ? R.id.rbIndonesia : R.id.rbEnglish).performClick();
            choose.findViewById(R.id.btnSave).performClick();
            assertEquals(language, AppUtils.getPreference(choose, AppUtils.LANGUAGE));
            assertEquals(language.equals("in") ? AppUtils.Language.INDONESIA : AppUtils.Language.ENGLISH, AppUtils.getLanguage(choose));
            Intent intent = next(choose);
            // Saving restarts MemberActivity with NEW_TASK and CLEAR_TASK. The rebuilt member
            // screen and a freshly built profile form then show their labels in the chosen
            // language.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
            member = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
            waitForList(fragment(member, HomeFragment.class), 11);
            assertEquals(language.equals("in") ? "Beranda" : "Home", ((TabLayout) member.findViewById(R.id.tabs)).getTabAt(0).getText());

            // EditprofileActivity is built without an Intent. Its fields are added only after a
            // load, hence the wait for a first child, whose text is the name label.
            final EditprofileActivity profile = Robolectric.buildActivity(EditprofileActivity.class).setup().get();
            final ViewGroup fields = profile.findViewById(R.id.layoutFields);
            waitUntil(() -> fields.getChildCount() > 0);
            assertEquals(language.equals("in") ? "Nama" : "Name", ((TextView) fields.getChildAt(0)).getText().toString());
            ((TabLayout) member.findViewById(R.id.tabs)).getTabAt(3).select();
            // Runs the tab switch just requested, so the settings page with its language row is
            // current for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void faqShowsTheTextFromCms() throws Exception {
        // The FAQ markup is placed in the server's cms state before the member screen starts, so
        // the FAQ screen receives exactly this text.
        server.state.getJSONObject("cms").put("faq", "<p>Only this FAQ</p>");
        MemberActivity member = startMember(null);
        waitForList(fragment(member, HomeFragment.class), 11);
        ((TabLayout) member.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        member.findViewById(R.id.etFaq).performClick();
        FaqActivity faq = follow(member, FaqActivity.class);
        // Reads the data string handed to loadDataWithBaseURL, which must match the cms text
        // unchanged.
        assertEquals("<p>Only this FAQ</p>", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void feedSwitchStoresFlagTopicAndServerSetting() throws Exception {
        // The server flag starts at 0 and the Firebase topic set is emptied, so the switch starts
        // off and each click's effects can be seen.
        andi().put("isupdate", "0");
        FirebaseMessaging.getInstance().getTopics().clear();
        MemberActivity member = startMember("changepassword");
        Switch feed = member.findViewById(R.id.switchFeed);
        assertFalse(feed.isChecked());
        // Each click flips the switch, first on and then off. NEWS and the news topic change at
        // once, while the server's isupdate is written in the background, hence the wait.
        for (String flag : new String[] {"1", "0"}) {
            feed.performClick();
            assertEquals(flag, AppUtils.getPreference(member, "NEWS"));
            assertEquals(flag.equals("1"), FirebaseMessaging.getInstance().getTopics().contains("news"));
            waitUntil(() -> andi().getString("isupdate").equals(flag));
        }
    }

    @Test
    public void feedSwitchShowsStoredFlagAndServerErrorOnce() throws Exception {
        // Only the stored NEWS preference decides the switch state: it opens checked while the
        // server says 0, and opening the screen subscribes to no topic.
        andi().put("isupdate", "0");
        AppUtils.putPreference(context(), "NEWS", "1");
        FirebaseMessaging.getInstance().getTopics().clear();
        MemberActivity member = startMember("changepassword");
        Switch feed = member.findViewById(R.id.switchFeed);
        assertTrue(feed.isChecked());
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());

        String authId = AppUtils.getPreference(member, "AUTH_ID");
        // A stale AUTH_ID makes the server refuse the update with invalid_session, shown as a
        // toast. The click still wrote NEWS 0 locally, and the server keeps 0.
        AppUtils.putPreference(member, "AUTH_ID", "stale");
        feed.performClick();
        waitUntil(() -> "invalid_session".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", AppUtils.getPreference(member, "NEWS"));
        assertEquals("0", andi().getString("isupdate"));

        // With the real AUTH_ID restored, the next click succeeds. After background and
        // main-looper work have drained, the toast count is unchanged, so the earlier error is not
        // shown a second time.
        AppUtils.putPreference(member, "AUTH_ID", authId);
        int toasts = ShadowToast.shownToastCount();
        feed.performClick();
        waitUntil(() -> andi().getString("isupdate").equals("1"));
        awaitBackground();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void feedToggleReachesServerAfterSettingsAreLeft() throws Exception {
        andi().put("isupdate", "0");
        signIn();
        ActivityController<MemberActivity> screen = Robolectric.buildActivity(MemberActivity.class,
                new Intent(context(), MemberActivity.class).putExtra("from", "changepassword")).setup();
        // Work started by setup is drained before the blocking task is queued, so only the
        // switch's call is held back.
        awaitBackground();
        shadowOf(Looper.getMainLooper()).idle();

        // The call waits in the queue until the screen is gone.
        CountDownLatch left = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order. Whatever the switch
        // queues after this task stays pending until left counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ((Switch) screen.get().findViewById(R.id.switchFeed)).performClick();
        // The activity goes through its whole teardown while the update is still pending. The wait
        // below then shows the server still receives isupdate 1.
        screen.pause().stop().destroy();
        left.countDown();
        waitUntil(() -> andi().getString("isupdate").equals("1"));
    }

    @Test
    public void logoutAsksThenClearsIdsAndOpensLogin() throws Exception {
        MemberActivity member = startMember("changepassword");
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        member.findViewById(R.id.etLogout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(member.getString(R.string.log_out_confirmation), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // button2 is the negative answer: the dialog closes, AUTH_ID stays set and no activity
        // starts.
        ask.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertNotEquals("", AppUtils.getPreference(member, "AUTH_ID"));
        assertNull(shadowOf(member).peekNextStartedActivity());

        // The logo opens a confirmation too; its positive button, button1, clears AUTH_ID and
        // MEMBER_ID to empty strings, drops the news topic and finishes into GuestActivity.
        member.findViewById(R.id.logoutLogo).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppUtils.getPreference(member, "AUTH_ID"));
        assertEquals("", AppUtils.getPreference(member, "MEMBER_ID"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertTrue(member.isFinishing());
        Intent intent = shadowOf(member).peekNextStartedActivity();
        // Only the two task flags are masked out, so other flags on the Intent do not fail the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        GuestActivity guest = follow(member, GuestActivity.class);
        // GuestActivity opens on the login fragment.
        assertTrue(guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
    }
}
