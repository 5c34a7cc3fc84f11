package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import com.garladex.rewardclub.activity.fragment.MyLoyaltyFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.activity.SplashScreenActivity;

import org.json.JSONArray;

import org.junit.Test;

public class LoyaltyTabTest extends LoyaltyTestCase {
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
        JSONArray settings = server.state.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("key1").equals(AppUtils.SETTING_REDEEM_VOUCHERS)) {
                settings.getJSONObject(i).put("value1", "0");
            }
        }
        final SplashScreenActivity splash = start(SplashScreenActivity.class, new Intent(context(), SplashScreenActivity.class));
        waitUntil(() -> splash.isFinishing());
        MemberActivity member = start(MemberActivity.class,
                new Intent(context(), MemberActivity.class).putExtra("from", "discount"));
        assertEquals(2, ((ViewPager) member.findViewById(R.id.viewpager)).getCurrentItem());
        View tab = loyaltyTab(member);
        int[] sections = {R.id.linearlayoutEsodexodiscount, R.id.linearlayoutCatalogredemption, R.id.rlEpass,
                R.id.linearlayoutEpass, R.id.linearlayoutRedeemvouchers, R.id.linearlayoutSoscan};
        int[] shown = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(shown[i], tab.findViewById(sections[i]).getVisibility());
        }

        int[] rowsAndButtons = {R.id.linearLayout2, R.id.btnCatalog, R.id.linearLayout3, R.id.btnEpoint,
                R.id.linearLayout4, R.id.btnRedeem, R.id.linearLayout5, R.id.btnSoscan, R.id.linearLayout1, R.id.btnDiscount};
        Class<?>[] screens = {Catalogredemp2Activity.class, EpointActivity.class, RedeemvouchersActivity.class,
                SoscanActivity.class, DiscountActivity.class};
        for (int i = 0; i < rowsAndButtons.length; i++) {
            tab.findViewById(rowsAndButtons[i]).performClick();
            Intent next = shadowOf(member).getNextStartedActivity();
            assertEquals(screens[i / 2].getName(), next.getComponent().getClassName());
            if (i < 2) {
                assertEquals("", next.getStringExtra("search"));
                assertEquals("Highest", next.getStringExtra("sort"));
                assertEquals("", next.getStringExtra("filter"));
            }
        }
        assertTrue(member.isFinishing());
    }

    @Test
    public void discountCardShowsTheMemberFromTheServer() throws Exception {
        final MemberActivity member = start(MemberActivity.class, new Intent(context(), MemberActivity.class));
        waitUntil(() -> AppUtils.getPreference(context(), "CLIENTDB").length() > 0);
        ((TabLayout) member.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        loyaltyTab(member).findViewById(R.id.linearLayout1).performClick();
        final DiscountActivity card = follow(member, DiscountActivity.class);
        waitUntil(() -> ((TextView) card.findViewById(R.id.memberName)).length() > 0);

        assertEquals("Andi Pratama", text(card, R.id.memberName));
        assertEquals("8800100001", text(card, R.id.memberId));
        assertEquals("GRC8800100001", text(card, R.id.clientmemberno));
        assertEquals("Valid Thru : 31-12-2027", text(card, R.id.valid));
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.barcode)).getDrawable()).getBitmap());
    }

    @Test
    public void discountCardShowsTheServersErrorAndTriesAgain() throws Exception {
        AppUtils.putPreference(context(), "AUTH_ID", "expired");
        DiscountActivity card = start(DiscountActivity.class, new Intent(context(), DiscountActivity.class));
        Dialog error = dialog();
        assertEquals("invalid_session", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        click(error, android.R.id.button1);
        assertEquals(DiscountActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertTrue(card.isFinishing());
    }
}
