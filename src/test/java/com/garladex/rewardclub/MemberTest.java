/*
 * Exercises the member screen on the test server: the logo and the four tinted tabs, and which tab
 * the "from" extra opens. It also covers the home tab's stored CMS values, banners, paging and
 * program content, its error and notice handling, and the notification icon on every tab. The
 * static helpers sign in through the splash, open the screen, find its fragments and wait for
 * lists and alerts; NewsTest and ProfileTest reuse some of them. A list counts as loaded only when
 * its row count matches and the latest dialog, the loading spinner, has closed.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.garladex.rewardclub.activity.ContentActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.activity.SplashScreenActivity;
import com.garladex.rewardclub.activity.fragment.HomeFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MemberTest extends ServerTestCase {
    /** Runs the splash (settings and HOME_LOGO), logs in and opens the member screen. */
    static MemberActivity startMember(String from) throws Exception {
        signIn();
        return openMember(from);
    }

    static void signIn() throws Exception {
        // The splash must finish first because it stores the settings and logo the member screen
        // reads.
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> splash.isFinishing());
        // The splash queues the screen it opens; clearing it keeps that intent from being returned
        // by a later next() call in the test.
        shadowOf(splash).clearNextStartedActivities();
        loginAs(EMAIL, PASSWORD);
    }

    static MemberActivity openMember(String from) {
        Intent intent = new Intent(context(), MemberActivity.class);
        // A null from adds no extra, which the tab test uses to check the default tab.
        if (from != null) {
            intent.putExtra("from", from);
        }
        return Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
    }

    static <T extends Fragment> T fragment(MemberActivity member, Class<T> type) {
        for (Fragment f : member.getSupportFragmentManager().getFragments()) {
            // Returns the first matching fragment. The error names the missing type, so a failure
            // shows which fragment was not attached.
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getName());
    }

    /** Waits until the list holds count rows (header included). */
    static ListView waitForList(final Fragment f, final int count) throws Exception {
        // A load shows a dialog and dismisses it when done, so the count alone is not enough,
        // since the rows may be in place while the spinner still shows. It also means the wait
        // only ends once some dialog has been shown.
        waitUntil(() -> f.getView() != null && ((ListView) f.getView().findViewById(android.R.id.list)).getCount() == count
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** Scrolls the list to its last row and lets it stop there, as a fling to the end does. */
    /** Waits for the latest dialog to be an alert other than the loading spinner. */
    static android.app.AlertDialog waitForAlert() throws Exception {
        // Spinners are skipped so the wait ends on the error alert itself, not on the loading
        // dialog that precedes it.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof SpotsDialog));
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails at once when nothing was started, instead of with a null pointer later.
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void showsLogoAndFourTintedTabs() throws Exception {
        MemberActivity member = startMember(null);
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) member.findViewById(R.id.app_logo)).getDrawable();
        // The logo the splash stored is shown at a width of 128; only logos over the target size
        // are halved.
        assertEquals(128, logo.getBitmap().getWidth());

        TabLayout tabs = member.findViewById(R.id.tabs);
        ViewPager pager = member.findViewById(R.id.viewpager);
        int[] icons = {R.drawable.ic_home_white_48dp, R.drawable.ic_perm_identity_white_48dp,
                R.drawable.ic_loyalty_white_48dp, R.drawable.ic_settings_white_48dp};
        String[] titles = {"Home", "My Account", "My Loyalty", "Settings"};
        assertEquals(4, tabs.getTabCount());
        // SRC_IN paints the icon's shape in a single color: white for the selected tab and the
        // tabtext color for the rest.
        PorterDuffColorFilter white = new PorterDuffColorFilter(member.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter grey = new PorterDuffColorFilter(member.getResources().getColor(R.color.tabtext), PorterDuff.Mode.SRC_IN);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            assertEquals(i == 0 ? white : grey, tabs.getTabAt(i).getIcon().getColorFilter());
        }
        // Selecting a tab moves the pager and moves the white tint to that tab's icon.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2 ? white : grey, tabs.getTabAt(i).getIcon().getColorFilter());
        }
        // Waiting for the home list's 11 rows lets its load finish before the second screen is
        // built.
        waitForList(fragment(member, HomeFragment.class), 11);

        // A logo larger than the 689x563 target is decoded at half size.
        AppUtils.putPreference(member, "HOME_LOGO", Base64.encodeToString(ProfileTest.png(1500, 1300), Base64.DEFAULT));
        MemberActivity large = openMember(null);
        logo = (BitmapDrawable) ((ImageView) large.findViewById(R.id.app_logo)).getDrawable();
        // Both sides exceed the target, 1500 over 689 and 1300 over 563, and halving gives 750 by
        // 650.
        assertEquals(750 + "x" + 650, logo.getBitmap().getWidth() + "x" + logo.getBitmap().getHeight());
        waitForList(fragment(large, HomeFragment.class), 11);
    }

    @Test
    public void fromExtraPicksStartTab() throws Exception {
        // froms and tabs are parallel arrays. Unknown or missing values fall back to tab 0,
        // account screens map to tab 1, loyalty screens to tab 2 and changepassword to tab 3.
        String[] froms = {null, "other", "editprofile", "pointransaction", "testimoni", "history",
                "catalog", "discount", "soscan", "epoint", "changepassword"};
        int[] tabs = {0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3};
        PorterDuffColorFilter white = new PorterDuffColorFilter(context().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // Runs once for the splash and login; the loop then only opens new member screens with the
        // stored session.
        startMember(null);
        for (int i = 0; i < froms.length; i++) {
            MemberActivity member = openMember(froms[i]);
            // The from value is the failure message, so a mismatch names the extra that picked the
            // wrong tab.
            assertEquals(froms[i], tabs[i], ((ViewPager) member.findViewById(R.id.viewpager)).getCurrentItem());
            TabLayout tabLayout = member.findViewById(R.id.tabs);
            assertEquals(froms[i], white, tabLayout.getTabAt(tabs[i]).getIcon().getColorFilter());
            // The home fragment is created only when its page is current or next to it, within the
            // pager's default one-page offscreen limit, so only tabs 0 and 1 wait for its list.
            if (tabs[i] < 2) {
                waitForList(fragment(member, HomeFragment.class), 11);
            }
        }
    }

    @Test
    public void homeTabStoresCmsShowsBannersAndPagesProgramsToContent() throws Exception {
        JSONObject cms = server.state.getJSONObject("cms");
        JSONObject andi = server.state.getJSONArray("members").getJSONObject(0);
        // Calls getSettings on the server directly and reuses its logo string as the member's
        // photo, so the stored MEMBER_PHOTO can be compared exactly.
        String photo = new JSONObject(new SoapCall("getSettings", null).response).getString("homelogo");
        andi.put("photo", photo).put("isupdate", "0");
        MemberActivity member = startMember(null);
        ListView list = waitForList(fragment(member, HomeFragment.class), 11);

        assertEquals(cms.getString("faq"), AppUtils.getPreference(member, "FAQ"));
        assertEquals(cms.getString("csno"), AppUtils.getPreference(member, "CUSTOMER_SERVICE"));
        // The chat address is the service URL with /ClubService replaced by /chat.
        assertEquals(server.url().replace("/ClubService", "/chat"), AppUtils.getPreference(member, "CHAT_URL"));
        assertEquals("Andi Pratama", AppUtils.getPreference(member, "MEMBER_NAME"));
        assertEquals(photo, AppUtils.getPreference(member, "MEMBER_PHOTO"));
        assertEquals("0", AppUtils.getPreference(member, "ISUPDATE"));
        assertEquals("GRC", AppUtils.getPreference(member, "CLIENTDB"));

        SliderLayout slider = list.findViewById(R.id.slider);
        // The slider keeps its adapter in a private field, read by reflection to count the slides
        // and check each URL.
        SliderAdapter slides = ReflectionHelpers.getField(slider, "mSliderAdapter");
        assertEquals(3, slides.getCount());
        for (int i = 0; i < 3; i++) {
            // Each banner URL is the server address with /ClubService replaced by that banner's
            // path.
            assertEquals(server.url().replace("/ClubService", cms.getJSONArray("banners").getString(i)),
                    slides.getSliderView(i).getUrl());
        }

        // Scrolling loads the next page, growing the list from 11 to 13 rows. Once a page comes
        // back empty no load starts again, so a further scroll shows no new dialog.
        loadNextPage(list, 11, 13);
        assertTrue(list.getFirstVisiblePosition() > 0);
        scrollToEnd(list);
        waitForList(fragment(member, HomeFragment.class), 13);
        Dialog lastLoad = ShadowDialog.getLatestDialog();
        scrollToEnd(list);
        assertSame(lastLoad, ShadowDialog.getLatestDialog());

        // Row 12 is the last program row; its view's own click listener starts ContentActivity.
        list.getAdapter().getView(12, null, list).performClick();
        Intent intent = next(member);
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        assertEquals("Program 12", ((TextView) content.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Program 12", content.getSupportActionBar().getTitle());
        assertTrue(shadowOf((WebView) content.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Program 12:"));
        assertEquals(View.VISIBLE, content.findViewById(R.id.imageView).getVisibility());
        // The image URL is passed as an extra, and the content screen shows its image view.
        assertEquals(server.url().replace("/ClubService", "/images/program12.png"), intent.getStringExtra("imageString"));
    }

    @Test
    public void rebuiltWhileTheHomeTabLoadsKeepsIt() throws Exception {
        signIn();
        // The activity is rebuilt mid-load, and the home list must still reach its 11 rows
        // afterwards.
        waitForList(fragment(rebuildWhileLoading(MemberActivity.class), HomeFragment.class), 11);
    }

    @Test
    public void homeTabShowsNoticeAndLoadErrors() throws Exception {
        signIn();
        // A member marked not validated still gets the home list, plus a toast asking for
        // validation.
        server.state.getJSONArray("members").getJSONObject(0).put("validated", "0");
        MemberActivity member = openMember(null);
        waitForList(fragment(member, HomeFragment.class), 11);
        assertEquals(member.getString(R.string.membership_validate), ShadowToast.getTextOfLatestToast());

        // A session id the server rejects makes the home load fail with the error alert. Its
        // positive button restarts the member screen and finishes the current one.
        AppUtils.putPreference(member, "AUTH_ID", "stale");
        final MemberActivity again = openMember(null);
        android.app.AlertDialog error = waitForAlert();
        assertEquals(again.getString(R.string.error_occurred), shadowOf(error).getMessage());
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MemberActivity.class.getName(), next(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void notificationIconOfEachTabOpensNotificationsAndNews() throws Exception {
        MemberActivity member = startMember(null);
        waitForList(fragment(member, HomeFragment.class), 11);
        TabLayout tabs = member.findViewById(R.id.tabs);
        for (int i = 0; i < 4; i++) {
            tabs.getTabAt(i).select();
            // Idling lets the tab change settle before the badge is looked up and clicked.
            shadowOf(Looper.getMainLooper()).idle();
            member.findViewById(R.id.badge_notification_1).performClick();
            // The tab index in the message shows which tab's icon failed.
            assertEquals("tab " + i, NotificationandNewsActivity.class.getName(), next(member).getComponent().getClassName());
        }
    }
}
