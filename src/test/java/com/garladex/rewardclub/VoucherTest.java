/*
 * Covers ePoint merchant vouchers from category to redemption, their invalidation with a merchant
 * code, and paper vouchers entered by number. Tests build screens with LoyaltyTestCase helpers,
 * drive the confirmation and code dialogs, then read the server's held vouchers and redemptions to
 * see what was stored. Shared helpers carry the common flows: loaded waits for a voucher detail to
 * fill, redeem confirms and returns the toast, and checkRefusedCodes runs one code dialog through
 * its refusals. openPaperVouchers and send keep the paper-voucher screen in the paper field
 * between calls, so openPaperVouchers must come first.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.rewardclub.activity.EpointActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.RedeemvouchersActivity;
import com.garladex.rewardclub.activity.UnuseddetailActivity;
import com.garladex.rewardclub.activity.VoucherdetailActivity;
import com.garladex.rewardclub.activity.VoucherlistActivity;
import com.garladex.rewardclub.components.SoapCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** ePoint vouchers, their invalidation at the merchant, and paper vouchers. */
public class VoucherTest extends LoyaltyTestCase {
    /**
     * The product text is filled only after the detail loads, so non-empty text marks the screen
     * as ready.
     */
    private static VoucherdetailActivity loaded(VoucherdetailActivity detail) throws Exception {
        waitUntil(() -> ((TextView) detail.findViewById(R.id.product)).length() > 0);
        return detail;
    }

    /** Redeems with Yes to the confirmation; returns the toast. */
    private static String redeem(VoucherdetailActivity detail) throws Exception {
        detail.findViewById(R.id.btnRedeem).performClick();
        Dialog confirm = dialog();
        return toastAfter(() -> click(confirm, OK));
    }

    /** A blank code is refused on the spot; the server's user_null and Unauthorized get their texts. */
    private static void checkRefusedCodes(Dialog codeDialog, String foreignCode) throws Exception {
        EditText code = codeDialog.findViewById(R.id.etCode);
        // A single space is refused as blank, with the error on the code input.
        enter(codeDialog, " ");
        assertEquals(string(R.string.merchant_code_blank_error), code.getError().toString());
        // The first code is unknown to the server. The second comes from the caller and must draw
        // the unauthorized text.
        String[] codes = {"NOPE-00", foreignCode};
        int[] texts = {R.string.merchant_unknown, R.string.merchant_unauthorized};
        for (int i = 0; i < codes.length; i++) {
            enter(codeDialog, codes[i]);
            Dialog refused = dialog();
            assertEquals(string(texts[i]), message(refused));
            click(refused, OK);
            // After each refusal the code input is emptied for the next try.
            assertEquals("", code.getText().toString());
        }
    }

    @Test
    public void redeemsAMerchantVoucherFromItsCategory() throws Exception {
        EpointActivity epoint = open(EpointActivity.class);
        ListView categories = listOf(epoint);
        // Three categories load. Tapping the first finishes the category screen and opens its
        // voucher list, titled with the category name.
        assertEquals(3, categories.getCount());
        tapRow(categories, 0);
        assertTrue(epoint.isFinishing());
        VoucherlistActivity list = follow(epoint, VoucherlistActivity.class);
        assertEquals("Makanan & Minuman", list.getSupportActionBar().getTitle());
        // Row 4 opens a terms dialog that must be agreed to before the detail screen starts.
        tapRow(listOf(list), 4);
        // Its toc is empty, so the common terms show, % and # as written.
        assertEquals(server.state.getJSONObject("cms").getString("cms_toc"),
                shadowOf((WebView) dialog().findViewById(R.id.wvToc)).getLastLoadDataWithBaseURL().data);
        click(dialog(), R.id.btnAgree);
        VoucherdetailActivity detail = loaded(follow(list, VoucherdetailActivity.class));
        assertEquals("Voucher Paket Sarapan", text(detail, R.id.product));
        // The reward is shown with grouping and two decimals.
        assertEquals("1,500.00", text(detail, R.id.reward));

        assertEquals(string(R.string.epassredeem_success), redeem(detail));
        // Index 1 because the server already holds one voucher. The new one is EV005 and unused,
        // and the redemption at index 2 records the 1500 reward.
        JSONObject voucher = held("vouchers").getJSONObject(1);
        assertEquals("EV005", voucher.getString("kode"));
        assertFalse(voucher.getBoolean("used"));
        assertEquals(1500, held("redemptions").getJSONObject(2).getInt("reward"));
        // After the redeem, the detail returns to the voucher list, whose first page holds ten.
        assertEquals(10, listOf(follow(detail, VoucherlistActivity.class)).getCount());
    }

    @Test
    public void rebuiltWhileTheCategoriesLoadKeepsThem() throws Exception {
        // The screen is rebuilt while its categories are still loading, and the rebuilt one still
        // lists all three.
        assertEquals(3, listOf(rebuildWhileLoading(EpointActivity.class)).getCount());
    }

    @Test
    public void voucherListPagesAndSearchesAndShortPointsAreRefused() throws Exception {
        VoucherlistActivity screen = start(VoucherlistActivity.class, intent(VoucherlistActivity.class)
                .putExtra("categoryid", "C1").putExtra("search", "").putExtra("categoryname", "Makanan & Minuman"));
        final ListView list = listOf(screen);
        // The list pages from ten to eleven rows, and scrolling past the end then shows the
        // no-data toast.
        loadNextPage(list, 10, 11);
        assertEquals(string(R.string.no_data), toastAfter(() -> scrollToEnd(list)));
        ((EditText) screen.findViewById(R.id.inputSearch)).setText("bakmi");
        // Clicking the search input with text in it opens a new voucher list filtered by that
        // text, which holds three matches.
        screen.findViewById(R.id.inputSearch).performClick();
        assertEquals(3, listOf(follow(screen, VoucherlistActivity.class)).getCount());

        // Raising EV010's reward to 99000 leaves the member short of points. The redeem is
        // refused, no voucher is added, and the screen still returns to the list.
        server.state.getJSONArray("merchantVouchers").getJSONObject(9).put("reward", 99000);
        VoucherdetailActivity detail = loaded(start(VoucherdetailActivity.class, intent(VoucherdetailActivity.class).putExtra("categoryid", "C1").putExtra("code", "EV010")
                .putExtra("strimage", server.url()).putExtra("categoryname", "Makanan & Minuman")));
        assertEquals(string(R.string.not_enough_point), redeem(detail));
        assertEquals(1, held("vouchers").length());
        follow(detail, VoucherlistActivity.class);
    }

    /** A failed load dismissed with back leaves no error for the redeem; % and # reach the page as typed. */
    @Test
    public void redeemsAfterAFailedLoadAndShowsTheWholeDescription() throws Exception {
        String description = "<p>Save 20% on a second drink (#senja).</p>";
        server.state.getJSONArray("merchantVouchers").getJSONObject(0).put("description", description);
        android.content.Intent intent = intent(VoucherdetailActivity.class).putExtra("categoryid", "C1")
                .putExtra("code", "EV001").putExtra("strimage", server.url()).putExtra("categoryname", "Makanan & Minuman");
        // The first detail load fails on NO_NETWORK. Its error dialog is dismissed with back
        // before the address is restored, and the redeem on that same screen still succeeds.
        SoapCall.address = NO_NETWORK;
        VoucherdetailActivity failed = start(VoucherdetailActivity.class, intent);
        dialog().onBackPressed();
        SoapCall.address = server.url();
        assertEquals(string(R.string.epassredeem_success), redeem(failed));

        // A second screen with the same Intent loads normally, and the description HTML reaches
        // the WebView unchanged.
        WebView page = loaded(start(VoucherdetailActivity.class, intent)).findViewById(R.id.tvDescription);
        assertEquals(description, shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    /** No screen starts UnuseddetailActivity, so it is started with the extras it reads. */
    private static UnuseddetailActivity unused(String isshow) {
        // isshow 0 keeps the invalidate button visible, and isshow 1 hides it, as
        // blankUnknownAndUnauthorizedMerchantCodesAreRefused checks.
        return start(UnuseddetailActivity.class, intent(UnuseddetailActivity.class)
                .putExtra("title", "Voucher Kopi Susu Gula Aren").putExtra("code", "EV001").putExtra("voucher", "EVC7Q2M9K")
                .putExtra("merchantid", "M01").putExtra("description", "<p>Kopi 10% #1</p>").putExtra("isshow", isshow)
                .putExtra("imageString", "http://localhost/images/ev001.png"));
    }

    @Test
    public void merchantCodeInvalidatesTheVoucherAndGivesItsCode() throws Exception {
        UnuseddetailActivity screen = unused("0");
        assertEquals("<p>Kopi 10% #1</p>", shadowOf((WebView) screen.findViewById(R.id.tvDescription)).getLastLoadDataWithBaseURL().data);
        // With isshow 0, the voucher code view stays INVISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.voucher).getVisibility());
        screen.findViewById(R.id.btnInvalidate).performClick();
        // An accepted merchant code marks the first held voucher used. The done dialog shows the
        // invalidate_code text, then " : ", then the server's kodeinvalidasi.
        enter(dialog(), "SENJA-01");
        Dialog done = dialog();
        JSONObject voucher = held("vouchers").getJSONObject(0);
        assertTrue(voucher.getBoolean("used"));
        assertEquals(string(R.string.invalidate_code) + " : " + voucher.getString("kodeinvalidasi"), message(done));
        click(done, OK);
        // OK finishes the screen and opens EpointActivity.
        assertTrue(screen.isFinishing());
        follow(screen, EpointActivity.class);
    }

    @Test
    public void blankUnknownAndUnauthorizedMerchantCodesAreRefused() throws Exception {
        assertEquals(View.GONE, unused("1").findViewById(R.id.btnInvalidate).getVisibility());
        unused("0").findViewById(R.id.btnInvalidate).performClick();
        // BAKMI-01 is the code expected to be unauthorized here. After all the refusals, the
        // voucher is still unused.
        checkRefusedCodes(dialog(), "BAKMI-01");
        assertFalse(held("vouchers").getJSONObject(0).getBoolean("used"));
    }

    private RedeemvouchersActivity paper;

    private void openPaperVouchers() throws Exception {
        paper = open(RedeemvouchersActivity.class);
        // tvName fills once the member details load, which marks the screen as ready.
        waitUntil(() -> ((TextView) paper.findViewById(R.id.tvName)).length() > 0);
    }

    private void send(String vouchers, String value) {
        ((EditText) paper.findViewById(R.id.etVouchers)).setText(vouchers);
        ((EditText) paper.findViewById(R.id.etValue)).setText(value);
        // Both inputs are set before Save, so each call replaces the earlier text.
        paper.findViewById(R.id.btnSaveVouchers).performClick();
    }

    @Test
    public void redeemsPaperVouchersAndTheMerchantConfirmsThem() throws Exception {
        openPaperVouchers();
        assertEquals("8800100001", text(paper, R.id.tvMemberno));
        assertEquals("Andi Pratama", text(paper, R.id.tvName));
        // The voucher number and value lead to the merchant code dialog. The last redemption the
        // server stores is marked used with value 100000, and the paper voucher at index 4 is
        // marked used.
        send("PV-10001", "100000");
        enter(dialog(), "SENJA-01");
        Dialog done = dialog();
        JSONArray redeemed = server.state.getJSONArray("voucherRedemptions");
        JSONObject redemption = redeemed.getJSONObject(redeemed.length() - 1);
        assertEquals("used", redemption.getString("status"));
        assertEquals("100000", redemption.getString("value"));
        assertTrue(server.state.getJSONArray("outsideVouchers").getJSONObject(4).getBoolean("used"));
        assertEquals(string(R.string.invalidate_code) + " : " + redemption.getString("kodeinvalidasi"), message(done));
        click(done, OK);
        assertEquals("discount", follow(paper, MemberActivity.class).getIntent().getStringExtra("from"));
    }

    @Test
    public void paperVouchersShowTheServersRefusalsAndCheckTheMerchantCode() throws Exception {
        openPaperVouchers();
        ShadowToast.reset();
        // Blank vouchers and blank value each show their own toast; showedToast searches every
        // toast since the reset.
        send("", "");
        assertTrue(ShadowToast.showedToast(string(R.string.empty_vouchers)));
        assertTrue(ShadowToast.showedToast(string(R.string.empty_value)));
        // An unknown voucher number gets the server's refusal text as a toast.
        assertEquals("Voucher PV-99999 is not valid.", toastAfter(() -> send("PV-99999", "")));
        // PV-50001 opens the merchant code dialog, where SENJA-01 is refused as unauthorized. The
        // paper voucher at index 0 stays unused.
        send("PV-50001", "");
        checkRefusedCodes(dialog(), "SENJA-01");
        assertFalse(server.state.getJSONArray("outsideVouchers").getJSONObject(0).getBoolean("used"));
    }
}
