package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.rewardclub.activity.CatalogformActivity;
import com.garladex.rewardclub.activity.Catalogredemp2Activity;
import com.garladex.rewardclub.activity.HistoryActivity;
import com.garladex.rewardclub.activity.fragment.RedemptionHistoryFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CatalogTest extends LoyaltyTestCase {
    private static Intent catalog(String search, String sort, String filter) {
        return new Intent(context(), Catalogredemp2Activity.class).putExtra("search", search).putExtra("sort", sort)
                .putExtra("filter", filter);
    }

    private static String cell(ListView list, int i, String key) {
        return ((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString();
    }

    /** Taps the catalog row and agrees to its terms; returns the form the agreement opens, loaded. */
    private static ActivityController<CatalogformActivity> agreeToTerms(Catalogredemp2Activity catalog, int row)
            throws Exception {
        tapRow(listOf(catalog), row);
        click(dialog(), R.id.btnAgree);
        Intent next = shadowOf(catalog).getNextStartedActivity();
        assertEquals(CatalogformActivity.class.getName(), next.getComponent().getClassName());
        return loaded(next);
    }

    private static ActivityController<CatalogformActivity> loaded(Intent intent) throws Exception {
        final ActivityController<CatalogformActivity> form = Robolectric.buildActivity(CatalogformActivity.class, intent).setup();
        waitUntil(() -> ((TextView) form.get().findViewById(R.id.sisaRedeem)).length() > 0);
        return form;
    }

    private static void chooseQty(CatalogformActivity form, String qty) throws Exception {
        form.findViewById(R.id.btnQty).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        find(dialog, EditText.class).setText(qty);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void save(CatalogformActivity form, String password) {
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.btnSaveRedeem).performClick();
    }

    @Test
    public void redeemsAnItemToAChosenCityAndDeductsItsPoints() throws Exception {
        Catalogredemp2Activity catalog = start(Catalogredemp2Activity.class, catalog("", "Highest", ""));
        ((EditText) catalog.findViewById(R.id.inputSearch)).setText("Tumbler");
        catalog.findViewById(R.id.inputSearch).performClick();
        catalog = follow(catalog, Catalogredemp2Activity.class);
        assertEquals(1, listOf(catalog).getCount());
        CatalogformActivity form = agreeToTerms(catalog, 0).get();
        assertEquals("48,150.00", text(form, R.id.sisaRedeem));
        assertEquals("Jakarta", text(form, R.id.tvAddressCity));

        form.findViewById(R.id.btnAddress).performClick();
        AlertDialog address = (AlertDialog) dialog();
        EditText city = (EditText) ((android.view.ViewGroup) find(address, EditText.class).getParent()).getChildAt(9);
        city.performClick();
        tapRow(find(dialog(), ListView.class), 1);
        assertEquals("Bandung", city.getText().toString());
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<CatalogformActivity> controller = loaded(shadowOf(form).getNextStartedActivity());
        form = controller.get();
        assertEquals("Bandung", text(form, R.id.tvAddressCity));

        chooseQty(form, "2");
        assertEquals("Total Point : 10,000.00", text(form, R.id.tvPoint));
        assertEquals(string(R.string.freight) + " : 150.00", text(form, R.id.tvDetailFreight));
        assertEquals(string(R.string.grandtotal) + " : 10,150.00", text(form, R.id.tvDetailTotal));
        controller.pause().saveInstanceState(new Bundle()).resume(); // Home and back, slip #2
        save(form, PASSWORD);
        Dialog done = dialog();
        assertEquals("Your redemption was successful. Points left: 38,000.00",
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        JSONObject redemption = held("redemptions").getJSONObject(2);
        assertEquals(2, redemption.getInt("qty"));
        assertEquals(10150, redemption.getInt("reward"));
        assertEquals("Bandung", redemption.getJSONObject("delivery").getString("city"));
        click(done, android.R.id.button1);
        assertEquals(Catalogredemp2Activity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        HistoryActivity history = start(HistoryActivity.class, new Intent(context(), HistoryActivity.class));
        for (android.support.v4.app.Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (f instanceof RedemptionHistoryFragment) {
                final ListFragment list = (ListFragment) f;
                waitUntil(() -> list.getListAdapter() != null);
                assertEquals("Tumbler Stainless 500ml", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("product_name"));
            }
        }
    }

    @Test
    public void listPagesSortsFiltersAndFallsBackToTheCommonTerms() throws Exception {
        final Catalogredemp2Activity catalog = start(Catalogredemp2Activity.class, catalog("", "Highest", ""));
        final ListView list = listOf(catalog);
        assertEquals("Smartwatch", cell(list, 0, "product"));
        assertEquals("60,000.00", cell(list, 0, "reward"));
        scrollToEnd(list);
        waitUntil(() -> list.getCount() == 16);
        assertEquals("Voucher Pulsa Rp 25.000", cell(list, 15, "product"));
        assertEquals(string(R.string.no_data), toastAfter(() -> scrollToEnd(list)));

        tapRow(list, 0);
        String commonTerms = server.state.getJSONObject("cms").getString("cms_toc");
        WebView terms = dialog().findViewById(R.id.wvToc);
        assertEquals(commonTerms.replace("%", "%25").replace("#", "%23"), shadowOf(terms).getLastLoadData().data);

        catalog.findViewById(R.id.ivFilter).performClick();
        Dialog filter = dialog();
        filter.findViewById(R.id.rbLp).performClick();
        filter.findViewById(R.id.rbVoucher).performClick();
        click(filter, R.id.btnSave);
        ListView vouchers = listOf(follow(catalog, Catalogredemp2Activity.class));
        assertEquals(5, vouchers.getCount());
        assertEquals("Voucher Pulsa Rp 25.000", cell(vouchers, 0, "product"));
        assertEquals("Voucher Belanja Rp 100.000", cell(vouchers, 4, "product"));
    }

    @Test
    public void formChecksPasswordQuantityAndPointsAndAddsInsurance() throws Exception {
        CatalogformActivity form = loaded(catalog("Smartwatch", "Highest", "")
                .setClass(context(), CatalogformActivity.class).putExtra("code", "CAT008").putExtra("point", "60,000.00")).get();
        ShadowToast.reset();
        save(form, "");
        assertTrue(ShadowToast.showedToast(string(R.string.empty_password)));
        assertTrue(ShadowToast.showedToast(string(R.string.empty_qty)));
        assertEquals(string(R.string.empty_qty), toastAfter(() -> save(form, PASSWORD)));

        chooseQty(form, "1");
        assertEquals(string(R.string.insurance) + " : 120.00", text(form, R.id.tvDetailInsurance));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvDetailInsurance).getVisibility());
        assertEquals(string(R.string.grandtotal) + " : 60,170.00", text(form, R.id.tvDetailTotal));
        assertEquals(string(R.string.redeem_invalid_password), toastAfter(() -> save(form, "Salah123")));
        assertEquals(string(R.string.not_enough_point), toastAfter(() -> save(form, PASSWORD)));
        assertEquals(2, held("redemptions").length());
    }

    @Test
    public void dropPointItemsSendTheChosenDropPoint() throws Exception {
        CatalogformActivity form = agreeToTerms(start(Catalogredemp2Activity.class, catalog("Ransel", "Highest", "")), 0).get();
        assertEquals(View.GONE, form.findViewById(R.id.tvAddressCity).getVisibility());
        assertEquals("JNE Jakarta Pusat", text(form, R.id.tvAddressDroppoint));
        form.findViewById(R.id.btnAddress).performClick();
        AlertDialog address = (AlertDialog) dialog();
        EditText dropPoint = (EditText) ((android.view.ViewGroup) find(address, EditText.class).getParent()).getChildAt(7);
        dropPoint.performClick();
        tapRow(find(dialog(), ListView.class), 1);
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        form = loaded(shadowOf(form).getNextStartedActivity()).get();
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvAddressDroppoint).getVisibility());
        chooseQty(form, "1");
        save(form, PASSWORD);
        dialog();
        assertEquals("JNE Bandung Dago", held("redemptions").getJSONObject(2).getJSONObject("delivery").getString("droppoint"));
    }

    /** Slip #3: an Indonesian device formats 4250 as "4.250,00", which the form could not read back. */
    @Test
    @Config(qualifiers = "in")
    public void redeemsAnOddPointValueOnAnIndonesianDevice() throws Exception {
        JSONArray items = server.state.getJSONArray("catalog");
        items.getJSONObject(1).put("reward", 4250);
        CatalogformActivity form = agreeToTerms(start(Catalogredemp2Activity.class, catalog("Payung", "Highest", "")), 0).get();
        chooseQty(form, "1");
        assertEquals("Total Point : 4.250,00", text(form, R.id.tvPoint));
        save(form, PASSWORD);
        assertEquals("Penukaran berhasil. Sisa poin Anda: 43.850,00",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(4300, held("redemptions").getJSONObject(2).getInt("reward"));
    }
}
