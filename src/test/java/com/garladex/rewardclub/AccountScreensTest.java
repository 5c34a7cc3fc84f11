/*
 * Robolectric tests of the account screens against the test server from ServerTestCase. Each test
 * opens a screen, waits for its background load, and checks the views, the intents it starts and
 * the server's stored state. openRow goes through the account tab so that the row's intent is
 * checked too. redeem makes a redemption with a direct SoapCall before any screen opens, and list
 * finds a history tab's ListFragment once it has an adapter. The expected figures and names are
 * those the test server holds for the logged-in member.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garladex.rewardclub.activity.HelpsupportActivity;
import com.garladex.rewardclub.activity.HistoryActivity;
import com.garladex.rewardclub.activity.PointransactionActivity;
import com.garladex.rewardclub.activity.TestimoniActivity;
import com.garladex.rewardclub.activity.fragment.ProfileFragment;
import com.garladex.rewardclub.activity.fragment.RedemptionHistoryFragment;
import com.garladex.rewardclub.activity.fragment.TransactionHistoryFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class AccountScreensTest extends ServerTestCase {
    /** Opens the account tab, taps the row and starts the screen it asks for. */
    private static <T extends Activity> T openRow(int row, Class<T> screen) throws Exception {
        // The click only records the intent, and the activity's shadow hands it back on the next
        // line.
        ProfileFragment profile = ProfileTest.accountTab();
        profile.getView().findViewById(row).performClick();
        Intent next = shadowOf(profile.getActivity()).getNextStartedActivity();
        // Compares class names, so a row pointing at the wrong screen fails here before anything
        // is built.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the screen has started its load when
        // it is returned.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Redeems a catalog item through the server's saveRedeem, as the catalog form does. */
    private static void redeem(String code) throws Exception {
        // Uses the session stored in the preferences by the login and runs synchronously on the
        // test thread, unlike the screens.
        SoapCall call = new SoapCall("saveRedeem", Arrays.asList(
                new Pair<>("auth_id", AppUtils.getPreference(context(), "AUTH_ID")),
                new Pair<>("member_id", AppUtils.getPreference(context(), "MEMBER_ID")),
                new Pair<>("invcode", code), new Pair<>("qty", "1"), new Pair<>("password", PASSWORD)));
        // Status "00" is taken as success. A failed call leaves response null, and the JSONObject
        // constructor then throws.
        assertEquals("00", new JSONObject(call.response).getString("status"));
    }

    private static ListView list(HistoryActivity history, Class<? extends ListFragment> tab) throws Exception {
        // Both tabs are attached, because the pager keeps one page on either side of the current
        // one.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                ListFragment lf = (ListFragment) f;
                // Counts read before the tab has its adapter would see an empty list, so the
                // helper waits for the adapter first.
                waitUntil(() -> lf.getListAdapter() != null);
                return lf.getListView();
            }
        }
        // Fails with the tab's class name when no such fragment is attached.
        throw new AssertionError(tab.getName());
    }

    /** Scrolls to the last row and lets the list come to rest there. */
    @Test
    public void pointsMatchTransactionsAndRedemptions() throws Exception {
        // Indonesian is chosen before login so the label check below sees that language, while the
        // number format stays with comma groups and two decimals.
        AppUtils.putPreference(context(), AppUtils.LANGUAGE, "in");
        loginAs(EMAIL, PASSWORD);
        // Redeeming VCH002 first means the redemption total must include it.
        redeem("VCH002");
        PointransactionActivity points = openRow(R.id.linearLayout2, PointransactionActivity.class);
        View root = points.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.tvPointLeft).length() > 0);
        // The totals must agree. Points earned are 1% of the transactions (5,300,000 gives
        // 53,000), and points left are earned minus redeemed: 53,000.00 - 10,850.00 = 42,150.00.
        assertEquals("5,300,000.00", text(root, R.id.tvTotalTransaction));
        assertEquals("53,000.00", text(root, R.id.tvTotalPoint));
        assertEquals("10,850.00", text(root, R.id.tvTotalRedeem));
        assertEquals("42,150.00", text(root, R.id.tvPointLeft));
        assertEquals("Sisa Poin", text(root, R.id.tvTitlePointLeft));
    }

    @Test
    public void testimonialIsStored() throws Exception {
        TestimoniActivity testimoni = openRow(R.id.lLtestimoni, TestimoniActivity.class);
        View root = testimoni.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.tvName).length() > 0);
        assertEquals("8800100001", text(root, R.id.tvMemberno));
        assertEquals("Andi Pratama", text(root, R.id.tvName));
        ((EditText) testimoni.findViewById(R.id.etTitletestimoni)).setText("Great club");
        ((EditText) testimoni.findViewById(R.id.etMessagetestimoni)).setText("Points add up fast.");
        testimoni.findViewById(R.id.btnSaveTestimoni).performClick();
        // Saving finishes the screen once the call returns, so this wait covers the server round
        // trip before the state checks.
        waitUntil(testimoni::isFinishing);

        assertEquals(testimoni.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        JSONArray stored = server.state.getJSONArray("testimonials");
        assertEquals(1, stored.length());
        JSONObject t = stored.getJSONObject(0);
        // Joining the four stored fields checks them in one assertion and shows all of them when
        // it fails.
        assertEquals("8800100001|Andi Pratama|Great club|Points add up fast.", t.getString("member_id") + "|"
                + t.getString("nama") + "|" + t.getString("title") + "|" + t.getString("message"));
        // peek leaves the intent queued, so the next line can still take it.
        assertEquals("testimoni", shadowOf(testimoni).peekNextStartedActivity().getStringExtra("from"));
        ProfileTest.accountTab(shadowOf(testimoni).getNextStartedActivity());
    }

    @Test
    public void historyPagesTransactionsAndShowsNewRedemption() throws Exception {
        loginAs(EMAIL, PASSWORD);
        // Redeeming CAT002 adds a third redemption, which is the newest and is expected first in
        // the list below.
        redeem("CAT002");
        HistoryActivity history = openRow(R.id.linearLayout3, HistoryActivity.class);
        ListView transactions = list(history, TransactionHistoryFragment.class);
        // The first page holds 10 rows, newest first.
        assertEquals(10, transactions.getCount());
        Map<?, ?> newest = (Map<?, ?>) transactions.getItemAtPosition(0);
        assertEquals("INV-2025-0112", newest.get("nofaktur"));
        assertEquals("16-12-2025", newest.get("tgltrans"));
        // Amounts carry thousands separators and two decimals. The reward here is 1% of the
        // amount, so 215,000 gives 2,150.00.
        assertEquals("Rp 215,000.00", newest.get("jmltrans"));
        assertEquals("2,150.00 Poin", newest.get("reward"));
        // Expects the count to grow from 10 to 12, so the second page holds the remaining 2 rows.
        loadNextPage(transactions, 10, 12);
        assertTrue(transactions.getFirstVisiblePosition() > 0);
        scrollToEnd(transactions); // page 3 is empty: the end is reached
        // The spinner belongs to the third-page request, and waiting until it closes makes sure
        // that request has finished.
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitUntil(() -> !spinner.isShowing());
        scrollToEnd(transactions);
        // No new dialog after another scroll to the end shows that no further page was requested
        // once an empty page came back.
        assertEquals(spinner, ShadowDialog.getLatestDialog());
        assertEquals(12, transactions.getCount());

        ListView redemptions = list(history, RedemptionHistoryFragment.class);
        assertEquals(3, redemptions.getCount());
        Map<?, ?> made = (Map<?, ?>) redemptions.getItemAtPosition(0);
        assertEquals("Payung Lipat", made.get("product_name"));
        assertEquals("RDM000002", made.get("redempno"));
        // The new redemption is dated today, formatted as dd-MM-yyyy in the JVM's default locale.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), made.get("transdate"));
        assertEquals("4,050.00 Poin", made.get("reward_qty"));

        // Back starts MemberActivity rather than popping, so the screen finishes and a new intent
        // is queued.
        history.onBackPressed();
        assertTrue(history.isFinishing());
        ProfileTest.accountTab(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void redemptionsPageOn() throws Exception {
        loginAs(EMAIL, PASSWORD);
        JSONArray made = server.state.getJSONArray("members").getJSONObject(0).getJSONArray("redemptions");
        // Nine copies of the second redemption, each built from its own JSON text so they are
        // separate objects, bring the member's 2 redemptions to 11. That is 10 on the first page
        // and 1 on the next.
        for (int i = 0; i < 9; i++) {
            made.put(new JSONObject(made.getJSONObject(1).toString()));
        }
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView redemptions = list(history, RedemptionHistoryFragment.class);
        assertEquals(10, redemptions.getCount());
        loadNextPage(redemptions, 10, 11);
    }

    @Test
    public void rebuiltWhileTheHistoryLoadsKeepsBothTabs() throws Exception {
        loginAs(EMAIL, PASSWORD);
        // Requires that a screen rebuilt through rebuildWhileLoading still fills both tabs, with
        // 10 transactions and 2 redemptions.
        HistoryActivity history = rebuildWhileLoading(HistoryActivity.class);
        assertEquals(10, list(history, TransactionHistoryFragment.class).getCount());
        assertEquals(2, list(history, RedemptionHistoryFragment.class).getCount());
    }

    @Test
    public void helpShowsCustomerServiceNumber() throws Exception {
        HelpsupportActivity help = openRow(R.id.lLhelp, HelpsupportActivity.class);
        // The click comes before the text check, and its dial intent is the next started activity.
        help.findViewById(R.id.tvCustomerService).performClick();
        assertEquals("+622155501234", text(help.getWindow().getDecorView(), R.id.tvCustomerService));
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes to the dialler exactly as stored, with its plus sign kept.
        assertEquals("tel:+622155501234", dial.getDataString());
    }

    @Test
    public void blankTestimonialIsRefusedThenASecondSaveGoesThrough() throws Exception {
        loginAs(EMAIL, PASSWORD);
        TestimoniActivity testimoni = Robolectric.buildActivity(TestimoniActivity.class).setup().get();
        waitUntil(() -> text(testimoni.getWindow().getDecorView(), R.id.tvName).length() > 0);
        // Saving with both fields empty must be refused on the device, with a toast and no finish.
        testimoni.findViewById(R.id.btnSaveTestimoni).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Please write your testimonial.", ShadowToast.getTextOfLatestToast());
        assertFalse(testimoni.isFinishing());
        ((EditText) testimoni.findViewById(R.id.etMessagetestimoni)).setText("Fixed it.");
        testimoni.findViewById(R.id.btnSaveTestimoni).performClick();
        waitUntil(testimoni::isFinishing);
        // The first stored testimonial is the second attempt, so the refused attempt was not
        // stored.
        assertEquals("Fixed it.", server.state.getJSONArray("testimonials").getJSONObject(0).getString("message"));
    }

    /** Each screen's load fails with an expired session; the dialog's Close leaves the screen. */
    @Test
    public void failedLoadsShowErrorDialogs() throws Exception {
        loginAs(EMAIL, PASSWORD);
        // An AUTH_ID that the server rejects makes every screen's first load fail.
        AppUtils.putPreference(context(), "AUTH_ID", "expired");
        Class<?>[] screens = {PointransactionActivity.class, TestimoniActivity.class, HistoryActivity.class};
        // Messages line up with the screens by index. The points screen shows the server's raw
        // error text, and the other two show their own strings.
        String[] messages = {"invalid_session", context().getString(R.string.generate_failed),
                context().getString(R.string.error_occurred)};
        for (int i = 0; i < screens.length; i++) {
            // Kept so that the wait below can tell a new dialog from one left by the previous
            // screen.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            // SpotsDialog is also an AlertDialog, so the progress spinner is skipped until the
            // error dialog appears.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof SpotsDialog));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(messages[i], shadowOf(dialog).getMessage().toString());
            // Close is the negative button. Idling the main looper lets the finish triggered by
            // the click run before the check.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i].getName(), screen.isFinishing());
        }
    }
}
