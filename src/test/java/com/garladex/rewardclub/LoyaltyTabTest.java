/*
 * Drives the My Loyalty tab of the member screen against the test server. The first test checks
 * which sections the settings flags show and which screen each row or button starts. The second
 * opens the discount card from that tab and checks the member data it fills in from the server.
 * Both tests rely on the logged-in member and stored settings that LoyaltyTestCase prepares before
 * each test. They read started screens from the shadow's queue in the order the clicks started
 * them.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garladex.rewardclub.activity.Catalogredemp2Activity;
import com.garladex.rewardclub.activity.DiscountActivity;
import com.garladex.rewardclub.activity.EpointActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.RedeemvouchersActivity;
import com.garladex.rewardclub.activity.SoscanActivity;
import com.garladex.rewardclub.activity.SplashScreenActivity;
import com.garladex.rewardclub.activity.fragment.MyLoyaltyFragment;
import com.garladex.rewardclub.components.AppUtils;

import org.json.JSONObject;
import org.junit.Test;

public class LoyaltyTabTest extends LoyaltyTestCase {
    /**
     * Returns the view of the first MyLoyaltyFragment the member screen's fragment manager holds.
     * When none is attached it fails the test, so later findViewById calls never run on a null
     * view.
     */
    private static View loyaltyTab(MemberActivity member) {
        for (Fragment fragment : member.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyLoyaltyFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no loyalty tab");
    }

    @Test
    public void sectionsFollowTheFlagsAndEachRowAndButtonOpensItsScreen() throws Exception {
        // The settings row at index 8 must be the redeem-vouchers flag, which the next assertion
        // checks, so a reordering of the server's settings fails here instead of hiding the wrong
        // section. The flag is changed before the splash runs because the splash fetches and
        // stores the settings again, replacing the copy saved before the test.
        JSONObject redeemFlag = server.state.getJSONArray("settings").getJSONObject(8);
        assertEquals(AppUtils.SETTING_REDEEM_VOUCHERS, redeemFlag.getString("key1"));
        redeemFlag.put("value1", "0");
        final SplashScreenActivity splash = open(SplashScreenActivity.class);
        waitUntil(() -> splash.isFinishing());
        // The "discount" extra makes the screen open on tab 2, the loyalty tab.
        MemberActivity member = start(MemberActivity.class, intent(MemberActivity.class).putExtra("from", "discount"));
        assertEquals(2, ((ViewPager) member.findViewById(R.id.viewpager)).getCurrentItem());
        View tab = loyaltyTab(member);
        int[] sections = {R.id.linearlayoutEsodexodiscount, R.id.linearlayoutCatalogredemption, R.id.rlEpass,
                R.id.linearlayoutEpass, R.id.linearlayoutSoscan};
        for (int section : sections) {
            assertEquals(View.VISIBLE, tab.findViewById(section).getVisibility());
        }
        assertEquals(View.GONE, tab.findViewById(R.id.linearlayoutRedeemvouchers).getVisibility());

        // Rows and buttons come in pairs, so i / 2 picks the screen both of a pair start: indices
        // 0 and 1 go to the catalog, 8 and 9 to the discount card. performClick runs the listener
        // even on the hidden redeem-vouchers row and button, so they are checked too.
        int[] rowsAndButtons = {R.id.linearLayout2, R.id.btnCatalog, R.id.linearLayout3, R.id.btnEpoint, R.id.linearLayout4,
                R.id.btnRedeem, R.id.linearLayout5, R.id.btnSoscan, R.id.linearLayout1, R.id.btnDiscount};
        Class<?>[] screens = {Catalogredemp2Activity.class, EpointActivity.class, RedeemvouchersActivity.class,
                SoscanActivity.class, DiscountActivity.class};
        for (int i = 0; i < rowsAndButtons.length; i++) {
            tab.findViewById(rowsAndButtons[i]).performClick();
            Intent next = shadowOf(member).getNextStartedActivity();
            assertEquals(screens[i / 2].getName(), next.getComponent().getClassName());
            // Only the catalog pair is checked for search, sort and filter. The expected
            // "|Highest|" means search and filter came back as empty strings, since a missing
            // extra would print as "null".
            if (i < 2) {
                assertEquals("|Highest|", next.getStringExtra("search") + "|" + next.getStringExtra("sort") + "|"
                        + next.getStringExtra("filter"));
            }
        }
        // Starting these screens also finishes the member screen.
        assertTrue(member.isFinishing());
    }

    @Test
    public void discountCardShowsTheMemberFromTheServer() throws Exception {
        MemberActivity member = open(MemberActivity.class);
        // CLIENTDB is written once the home tab's data has loaded, so waiting for it keeps the
        // loyalty tab from reading an unset preference.
        waitUntil(() -> AppUtils.getPreference(context(), "CLIENTDB").length() > 0);
        ((TabLayout) member.findViewById(R.id.tabs)).getTabAt(2).select();
        // Lets the main looper run what the tab selection posted before the loyalty fragment's
        // view is searched.
        idle();
        loyaltyTab(member).findViewById(R.id.linearLayout1).performClick();
        final DiscountActivity card = follow(member, DiscountActivity.class);
        // The card is filled in after a server call, so the test waits for a name before checking
        // the texts and the barcode bitmap.
        waitUntil(() -> ((TextView) card.findViewById(R.id.memberName)).length() > 0);
        assertEquals("Andi Pratama", text(card, R.id.memberName));
        assertEquals("GRC8800100001", text(card, R.id.clientmemberno));
        assertEquals("Valid Thru : 31-12-2027", text(card, R.id.valid));
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.barcode)).getDrawable()).getBitmap());
    }
}
