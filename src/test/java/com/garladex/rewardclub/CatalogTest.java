/*
 * Drives the rewards catalog and its redeem form through the UI against the test server, then
 * checks both the screens and the server's stored state. The private helpers chain in a fixed
 * order: catalog opens the list, agreeToTerms taps a row and accepts its terms, loaded picks up
 * the form that screen started and waits for it to finish loading, and chooseAddressOf, chooseQty
 * and save act on that form. Choosing an address starts a new form, so callers pass its result
 * back through loaded and go on with the new instance. Checks read server.state, so every worked
 * total can be traced to the balance deducted on the server.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.rewardclub.activity.CatalogformActivity;
import com.garladex.rewardclub.activity.Catalogredemp2Activity;
import com.garladex.rewardclub.activity.HistoryActivity;
import com.garladex.rewardclub.activity.fragment.RedemptionHistoryFragment;
import com.garladex.rewardclub.components.SoapCall;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CatalogTest extends LoyaltyTestCase {
    /** The catalog as the loyalty tab opens it, with this search. */
    private static Catalogredemp2Activity catalog(String search) {
        // The sort and filter extras are always the same, so search is the only thing that changes
        // what this screen lists.
        return start(Catalogredemp2Activity.class, intent(Catalogredemp2Activity.class)
                .putExtra("search", search).putExtra("sort", "Highest").putExtra("filter", ""));
    }

    private static String cell(ListView list, int i, String key) {
        // Each adapter row is a Map keyed by column name; toString lets number columns be compared
        // as the formatted text the row shows.
        return ((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString();
    }

    /** Taps the first row and agrees to its terms; returns the redeem form this opens, loaded. */
    private static ActivityController<CatalogformActivity> agreeToTerms(Catalogredemp2Activity catalog) throws Exception {
        // Only the first row is ever tapped, so the caller's search must put the wanted item at
        // position 0.
        tapRow(listOf(catalog), 0);
        click(dialog(), R.id.btnAgree);
        return loaded(catalog);
    }

    /** The redeem form that this screen started, once it has loaded. */
    private static ActivityController<CatalogformActivity> loaded(android.app.Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the screen started anything but the redeem form, before the controller
        // is built.
        assertEquals(CatalogformActivity.class.getName(), next.getComponent().getClassName());
        final ActivityController<CatalogformActivity> form = Robolectric.buildActivity(CatalogformActivity.class, next).setup();
        // The form fills its remaining-points text only once its data has arrived, so a non-empty
        // sisaRedeem means it is ready.
        waitUntil(() -> ((TextView) form.get().findViewById(R.id.sisaRedeem)).length() > 0);
        return form;
    }

    /** Opens the address dialog, picks option i for the input at that place, saves; returns the form. */
    private static CatalogformActivity chooseAddressOf(CatalogformActivity form, int input, int i) throws Exception {
        // Input is a child index among the EditText's siblings in the address dialog, and i is a
        // row in the list dialog that input opens; the callers use 9 for a city and 7 for a drop
        // point.
        form.findViewById(R.id.btnAddress).performClick();
        Dialog address = dialog();
        ((ViewGroup) find(address, EditText.class).getParent()).getChildAt(input).performClick();
        tapRow(find(dialog(), ListView.class), i);
        click(address, OK);
        return form;
    }

    private static void chooseQty(CatalogformActivity form, String qty) throws Exception {
        // The quantity is typed into the dialog's only EditText, so the totals change only after
        // OK is clicked.
        form.findViewById(R.id.btnQty).performClick();
        Dialog dialog = dialog();
        find(dialog, EditText.class).setText(qty);
        click(dialog, OK);
    }

    private static void save(CatalogformActivity form, String password) {
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // The password goes in before the click because the form checks it together with the
        // quantity on save.
        form.findViewById(R.id.btnSaveRedeem).performClick();
    }

    private JSONObject lastRedemption() throws Exception {
        // The server appends each saved redemption, so the last entry in the array is the one the
        // latest save made.
        return held("redemptions").getJSONObject(held("redemptions").length() - 1);
    }

    @Test
    public void redeemsAnItemToAChosenCityAndDeductsItsPoints() throws Exception {
        // Starts with an empty search and then searches from the screen, so the search box is
        // tested too, not only the extra.
        Catalogredemp2Activity catalog = catalog("");
        ((EditText) catalog.findViewById(R.id.inputSearch)).setText("Tumbler");
        catalog.findViewById(R.id.inputSearch).performClick();
        // Searching starts a fresh catalog screen; the old one is left behind and only the new one
        // shows the single match.
        catalog = follow(catalog, Catalogredemp2Activity.class);
        assertEquals(1, listOf(catalog).getCount());
        CatalogformActivity form = agreeToTerms(catalog).get();
        assertEquals("48,150.00", text(form, R.id.sisaRedeem));
        assertEquals("Jakarta", text(form, R.id.tvAddressCity));

        // Saving the address restarts the form, so the controller is taken again and both form and
        // later lifecycle calls use the new instance.
        ActivityController<CatalogformActivity> controller = loaded(chooseAddressOf(form, 9, 1));
        form = controller.get();
        assertEquals("Bandung", text(form, R.id.tvAddressCity));
        chooseQty(form, "2");
        // The unit cost is 5,000, so quantity 2 gives 10,000; adding the 150 freight for Bandung
        // gives the 10,150 grand total.
        assertEquals("Total Point : 10,000.00", text(form, R.id.tvPoint));
        assertEquals(string(R.string.freight) + " : 150.00", text(form, R.id.tvDetailFreight));
        assertEquals(string(R.string.grandtotal) + " : 10,150.00", text(form, R.id.tvDetailTotal));
        // The save below must still send quantity 2 and Bandung after the state round trip, which
        // the server assertions then confirm.
        controller.pause().saveInstanceState(new Bundle()).resume(); // Home and back keeps the form
        save(form, PASSWORD);
        Dialog done = dialog();
        // 48,150 minus the 10,150 grand total leaves 38,000, so the whole grand total is deducted.
        assertEquals("Your redemption was successful. Points left: 38,000.00", message(done));
        assertEquals(2, lastRedemption().getInt("qty"));
        // The server stores the grand total, freight included, not just 2 × 5,000.
        assertEquals(10150, lastRedemption().getInt("reward"));
        assertEquals("Bandung", lastRedemption().getJSONObject("delivery").getString("city"));
        click(done, OK);
        follow(form, Catalogredemp2Activity.class);

        HistoryActivity history = open(HistoryActivity.class);
        // The fragment manager may hold other fragments; only the redemption history list is
        // checked.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (f instanceof RedemptionHistoryFragment) {
                final ListFragment list = (ListFragment) f;
                // The history loads asynchronously and the adapter stays null until the data is
                // in.
                waitUntil(() -> list.getListAdapter() != null);
                assertEquals("Tumbler Stainless 500ml", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("product_name"));
            }
        }
    }

    @Test
    public void listPagesSortsFiltersAndFallsBackToTheCommonTerms() throws Exception {
        Catalogredemp2Activity catalog = catalog("");
        final ListView list = listOf(catalog);
        assertEquals("Smartwatch", cell(list, 0, "product"));
        assertEquals("60,000.00", cell(list, 0, "reward"));
        // Rows after the first page are only in the adapter once the next page has loaded, which
        // is why index 15 can be read below.
        loadNextPage(list, 10, 16);
        assertEquals("Voucher Pulsa Rp 25.000", cell(list, 15, "product"));
        // With every row loaded, a further scroll to the end gets the no_data toast rather than
        // another page.
        assertEquals(string(R.string.no_data), toastAfter(() -> scrollToEnd(list)));

        tapRow(list, 0);
        // The terms dialog shows the server's cms_toc HTML as is, passed to the WebView through
        // loadDataWithBaseURL.
        String terms = server.state.getJSONObject("cms").getString("cms_toc");
        WebView shown = dialog().findViewById(R.id.wvToc);
        assertEquals(terms, shadowOf(shown).getLastLoadDataWithBaseURL().data);

        catalog.findViewById(R.id.ivFilter).performClick();
        Dialog filter = dialog();
        // Picks two radio options in the filter; with them, only the five voucher rows are left.
        filter.findViewById(R.id.rbLp).performClick();
        filter.findViewById(R.id.rbVoucher).performClick();
        click(filter, R.id.btnSave);
        // Saving the filter starts a new catalog screen, so the list is read from the one that
        // follow returns.
        ListView vouchers = listOf(follow(catalog, Catalogredemp2Activity.class));
        assertEquals(5, vouchers.getCount());
        assertEquals("Voucher Pulsa Rp 25.000", cell(vouchers, 0, "product"));
        assertEquals("Voucher Belanja Rp 100.000", cell(vouchers, 4, "product"));
    }

    @Test
    public void formChecksPasswordQuantityAndPointsAndAddsInsurance() throws Exception {
        CatalogformActivity form = agreeToTerms(catalog("Smartwatch")).get();
        // Clears earlier toasts so the showedToast checks below see only those from these saves.
        ShadowToast.reset();
        // With both the password and the quantity empty, one save reports both problems, not just
        // the first.
        save(form, "");
        assertTrue(ShadowToast.showedToast(string(R.string.empty_password)));
        assertTrue(ShadowToast.showedToast(string(R.string.empty_qty)));
        // With a password but still no quantity, only the quantity complaint is left.
        assertEquals(string(R.string.empty_qty), toastAfter(() -> save(form, PASSWORD)));

        chooseQty(form, "1");
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvDetailInsurance).getVisibility());
        assertEquals(string(R.string.insurance) + " : 120.00", text(form, R.id.tvDetailInsurance));
        // 60,000 reward plus 120 insurance plus 50 more gives 60,170.
        assertEquals(string(R.string.grandtotal) + " : 60,170.00", text(form, R.id.tvDetailTotal));
        // A wrong password is refused before the points are checked, so this toast comes first
        // even though the balance is too low.
        assertEquals(string(R.string.redeem_invalid_password), toastAfter(() -> save(form, "Salah123")));
        // 60,170 is more than the 48,150 balance, so a correct password is still refused.
        assertEquals(string(R.string.not_enough_point), toastAfter(() -> save(form, PASSWORD)));
        // Neither refused save may add a record; the array must still hold just two.
        assertEquals(2, held("redemptions").length());
    }

    @Test
    public void dropPointItemsSendTheChosenDropPoint() throws Exception {
        CatalogformActivity form = agreeToTerms(catalog("Ransel")).get();
        // For a drop-point item the city line is hidden and the drop point is shown in its place.
        assertEquals(View.GONE, form.findViewById(R.id.tvAddressCity).getVisibility());
        assertEquals("JNE Jakarta Pusat", text(form, R.id.tvAddressDroppoint));
        // Input 7 opens the drop-point list; choosing from it restarts the form, so the loaded
        // form is used from here on.
        form = loaded(chooseAddressOf(form, 7, 1)).get();
        chooseQty(form, "1");
        save(form, PASSWORD);
        dialog();
        // Only the drop point is checked in the delivery object, since that is the value this item
        // sends.
        assertEquals("JNE Bandung Dago", lastRedemption().getJSONObject("delivery").getString("droppoint"));
    }

    /** With no network the load offers only Try again or Close, and a failed save says why. */
    @Test
    public void networkErrorsAreShownAndTheNextSaveSucceeds() throws Exception {
        Catalogredemp2Activity catalog = catalog("Tumbler");
        tapRow(listOf(catalog), 0);
        click(dialog(), R.id.btnAgree);
        // SoapCall.address is static, so switching it here makes the next form's load fail.
        SoapCall.address = NO_NETWORK;
        CatalogformActivity failed = follow(catalog, CatalogformActivity.class);
        Dialog error = dialog();
        // The error dialog does not dismiss on back, so the user has to choose an action.
        error.onBackPressed();
        assertTrue(error.isShowing());
        // The working address is restored before OK, so the retry that OK starts can load.
        SoapCall.address = server.url();
        click(error, OK);
        // Retrying starts a new form from the failed one, and that new form is the one that loads.
        final CatalogformActivity form = loaded(failed).get();
        chooseQty(form, "1");
        SoapCall.address = NO_NETWORK;
        // The failure toast carries the exception message, so the connection error shows through.
        assertTrue(toastAfter(() -> save(form, PASSWORD)).contains("Connection refused"));
        SoapCall.address = server.url();
        save(form, PASSWORD);
        // 48,150 minus 43,100 is 5,050 deducted for one item, so the failed save deducted nothing.
        assertEquals("Your redemption was successful. Points left: 43,100.00", message(dialog()));
    }

    /** An Indonesian device once formatted 4250 as "4.250,00", which the form could not read back. */
    @Test
    @Config(qualifiers = "in")
    public void redeemsAnOddPointValueOnAnIndonesianDevice() throws Exception {
        // Changes the second catalog entry in place before the catalog loads, so the screen and
        // the save both see 4250.
        server.state.getJSONArray("catalog").getJSONObject(1).put("reward", 4250);
        CatalogformActivity form = agreeToTerms(catalog("Payung")).get();
        chooseQty(form, "1");
        // Under the "in" locale the total is shown with dot grouping and a comma decimal.
        assertEquals("Total Point : 4.250,00", text(form, R.id.tvPoint));
        save(form, PASSWORD);
        assertEquals("Penukaran berhasil. Sisa poin Anda: 43.850,00", message(dialog()));
        // The stored reward is 4,300, 50 more than 4,250, and 48,150 minus 4,300 gives the 43,850
        // in the message.
        assertEquals(4300, lastRedemption().getInt("reward"));
    }
}
