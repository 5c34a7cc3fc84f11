/*
 * Tests the notifications-and-news screen, where tab 0 lists notifications and tab 1 lists news.
 * Each row opens ContentActivity with a "from" extra, and only opening a notification marks it
 * read on the server. It also covers paging each tab until an empty page, keeping both lists after
 * a rebuild during loading, and a failed page that loads on the next scroll. The last test checks
 * the error alerts and toast for failed loads and a failed read. Each test signs in through
 * MemberTest's splash helper first, and read marks are checked in the first member's
 * readNotifications map on the server.
 */
package com.garladex.rewardclub;

import static com.garladex.rewardclub.MemberTest.next;
import static com.garladex.rewardclub.MemberTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.rewardclub.activity.ContentActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.activity.fragment.NewsFragment;
import com.garladex.rewardclub.activity.fragment.NewsFragment2;
import com.garladex.rewardclub.components.AppUtils;

import dmax.dialog.SpotsDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class NewsTest extends ServerTestCase {
    /**
     * Signs in first because the screen's loads need the stored session.
     */
    private NotificationandNewsActivity open() throws Exception {
        MemberTest.signIn();
        return Robolectric.buildActivity(NotificationandNewsActivity.class).setup().get();
    }

    private static <T extends Fragment> T fragment(NotificationandNewsActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getName());
    }

    private static ContentActivity click(NotificationandNewsActivity screen, ListView list, int row, String from) {
        // The row number doubles as the item id, and the row view comes from the adapter as a real
        // tap would use it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The started intent must target ContentActivity and carry the tab's from value; the
        // content screen is then built from it.
        Intent intent = next(screen);
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(from, intent.getStringExtra("from"));
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    private static List<AlertDialog> errors() {
        List<AlertDialog> errors = new ArrayList<>();
        // Collects every shown alert other than the spinner, in the order shown, so a test can
        // count errors and take the notification tab's before the news tab's.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof SpotsDialog)) {
                errors.add((AlertDialog) d);
            }
        }
        return errors;
    }

    private JSONObject readNotifications() throws Exception {
        return server.state.getJSONArray("members").getJSONObject(0).getJSONObject("readNotifications");
    }

    @Test
    public void notificationOpensContentAndIsReadOnServer() throws Exception {
        NotificationandNewsActivity screen = open();
        assertEquals("Notification", ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tabs)).getTabAt(0).getText());
        // Both tab lists hold 10 rows on first load.
        ListView list = waitForList(fragment(screen, NewsFragment2.class), 10);
        final ContentActivity content = click(screen, list, 1, "notification");
        assertEquals("Notifikasi 10", ((TextView) content.findViewById(R.id.tvTitle)).getText().toString());
        // The read is recorded after the content opens, so the test waits for the server to hold
        // notification 10, then checks it is the only entry.
        waitUntil(() -> readNotifications().has("10"));
        assertEquals(1, readNotifications().length());
        assertFalse(content.isFinishing());
    }

    @Test
    public void newsOpensContentWithoutReadingAnything() throws Exception {
        NotificationandNewsActivity screen = open();
        waitForList(fragment(screen, NewsFragment2.class), 10);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Moving the pager to tab 1 brings the news list into view.
        ListView list = waitForList(fragment(screen, NewsFragment.class), 10);
        // The dialog from the news load is kept to show later that opening a news item starts no
        // new request.
        Dialog loading = ShadowDialog.getLatestDialog();
        ContentActivity content = click(screen, list, 0, "news");
        assertEquals("Berita Klub #11", ((TextView) content.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shadowOf((WebView) content.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .endsWith("up to 20% extra points at partner stores (#promo11).</p>"));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the one from the list load, so no read request showed a
        // spinner.
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertEquals(0, readNotifications().length());
    }

    @Test
    public void bothTabsPageUntilAnEmptyPage() throws Exception {
        NotificationandNewsActivity screen = open();
        // Notifications come first, then news. Each list grows from 10 to 12 rows with one more
        // page, and a scroll after that adds no dialog, since the empty page stopped paging.
        for (Fragment tab : new Fragment[] {fragment(screen, NewsFragment2.class), fragment(screen, NewsFragment.class)}) {
            ListView list = waitForList(tab, 10);
            loadNextPage(list, 10, 12);
            assertTrue(list.getFirstVisiblePosition() > 0);
            scrollToEnd(list);
            waitForList(tab, 12);
            Dialog lastLoad = ShadowDialog.getLatestDialog();
            scrollToEnd(list);
            assertSame(lastLoad, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void rebuiltWhileBothTabsLoadKeepsThem() throws Exception {
        MemberTest.signIn();
        // Both fragments must finish their first load after the activity is rebuilt mid-load.
        NotificationandNewsActivity screen = rebuildWhileLoading(NotificationandNewsActivity.class);
        waitForList(fragment(screen, NewsFragment2.class), 10);
        waitForList(fragment(screen, NewsFragment.class), 10);
    }

    @Test
    public void failedNotificationPageLoadsOnTheNextScroll() throws Exception {
        NotificationandNewsActivity screen = open();
        ListView list = waitForList(fragment(screen, NewsFragment2.class), 10);
        String session = AppUtils.getPreference(screen, "AUTH_ID");
        // A stale session makes the next page load fail with one error alert. Dismissing it and
        // restoring the session lets the next scroll retry.
        AppUtils.putPreference(screen, "AUTH_ID", "stale");
        scrollToEnd(list);
        waitUntil(() -> errors().size() == 1);
        errors().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUtils.putPreference(screen, "AUTH_ID", session);
        scrollToEnd(list);
        // Taken right after the scroll so the wait tracks the retry's spinner; the list then
        // reaches 12 rows with no second error.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        assertEquals(1, errors().size());
        assertEquals(12, list.getCount());
    }

    @Test
    public void failedLoadsAndFailedReadShowErrors() throws Exception {
        NotificationandNewsActivity screen = open();
        ListView list = waitForList(fragment(screen, NewsFragment2.class), 10);
        // Dropping a notification from the server makes its read fail: the content screen stays
        // open and the toast carries notification_not_found.
        server.state.getJSONArray("notifications").remove(0);
        final ContentActivity content = click(screen, list, 0, "notification");
        waitUntil(() -> "notification_not_found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(content.isFinishing());

        AppUtils.putPreference(screen, "AUTH_ID", "stale");
        final NotificationandNewsActivity again = Robolectric.buildActivity(NotificationandNewsActivity.class).setup().get();
        // With a stale session both tabs fail, giving two alerts. The notification tab's comes
        // first, with no negative button and a positive button that only dismisses it. The news
        // tab's comes second, and its positive button restarts the screen and finishes this one.
        waitUntil(() -> errors().size() == 2);
        AlertDialog notificationError = errors().get(0);
        assertEquals(again.getString(R.string.error_occurred), shadowOf(notificationError).getMessage());
        assertEquals(View.GONE, notificationError.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        notificationError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notificationError.isShowing());
        assertFalse(again.isFinishing());
        AlertDialog newsError = errors().get(1);
        assertEquals(again.getString(R.string.error_occurred), shadowOf(newsError).getMessage());
        newsError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationandNewsActivity.class.getName(), next(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
