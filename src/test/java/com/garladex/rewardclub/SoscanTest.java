/*
 * Exercises the receipt-scan feature: the history list of past scans and its paging, and the form
 * that builds a scan and submits it to the test server. A scan is built from five head fields,
 * product detail rows, receipt images and an optional code. LoyaltyTestCase helpers open screens,
 * find and tap dialogs and list rows, and read server.state. The form and its field layout are
 * kept in the form and fields members between helpers, so openForm must run before field,
 * addDetail or receipt. Submitted scans are read back from the server's held scans to check
 * exactly what was sent.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.SoscanActivity;
import com.garladex.rewardclub.activity.SoscanformActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class SoscanTest extends LoyaltyTestCase {
    /**
     * Set by openForm and read by every helper after it.
     */
    private SoscanformActivity form;
    private LinearLayout fields;

    private void openForm(Activity history) throws Exception {
        history.findViewById(R.id.btnAdd).performClick();
        form = follow(history, SoscanformActivity.class);
        fields = form.findViewById(R.id.layoutFields);
        // The form adds its five head inputs after a load, so a count of five means all are
        // present.
        waitUntil(() -> fields.getChildCount() == 5);
        // The detail columns load next on the same serial executor: wait until it has run them.
        awaitBackground();
        idle();
    }

    /**
     * Head inputs by position: 0 is the receipt number, 1 the date, 2 a dropdown, 3 the scanned
     * code and 4 the total filled from the detail rows.
     */
    private EditText field(int i) {
        return (EditText) fields.getChildAt(i);
    }

    /** Opens the dropdown of this input and picks option i. */
    private static void pick(EditText input, int i) throws Exception {
        input.performClick();
        tapRow(find(dialog(), ListView.class), i);
    }

    private void addDetail(String qty, String price) throws Exception {
        form.findViewById(R.id.btnAdd).performClick();
        // The product input takes the focus as the dialog opens, which opens its options.
        tapRow(find(dialog(), ListView.class), 0);
        // The options dialog opened on top of the detail dialog, so the detail dialog is the
        // second-last shown. The parent of its first EditText holds product, quantity and price at
        // children 0, 1 and 2.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog detail = shown.get(shown.size() - 2);
        LinearLayout inputs = (LinearLayout) find(detail, EditText.class).getParent();
        ((EditText) inputs.getChildAt(1)).setText(qty);
        ((EditText) inputs.getChildAt(2)).setText(price);
        click(detail, OK);
    }

    /** Picks the receipt source item and answers the screen it opens with the result. */
    private void receipt(int item, Intent result) throws Exception {
        form.findViewById(R.id.imageView).performClick();
        tapRow(((AlertDialog) dialog()).getListView(), item);
        // getNextStartedActivity consumes the Intent the list choice started, so each receipt call
        // answers only its own request.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    @Test
    public void submitsAReceiptScanThatThenShowsInTheHistory() throws Exception {
        openForm(open(SoscanActivity.class));
        field(0).setText("STR-000777");
        field(1).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog();
        // DatePickerDialog months are zero-based, so month 5 shows as 06 in the dd/MM/yyyy field
        // and is sent as yyyy-MM-dd.
        date.updateDate(2025, 5, 14);
        click(date, OK);
        assertEquals("14/06/2025", field(1).getText().toString());
        pick(field(2), 1);
        field(3).performClick();
        // The scanner result carries JSON, and only its name value goes into the field.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "{\"name\":\"QR-55\"}"));
        assertEquals("QR-55", field(3).getText().toString());

        // The total sums quantity times price over the rows: 2 × 18500 = 37000, then plus 1 ×
        // 10000 = 47000. It is shown with grouping and two decimals, while field 4 keeps the plain
        // number.
        addDetail("2", "18500");
        assertEquals("37,000.00", text(form, R.id.tvTotal));
        addDetail("1", "10000");
        assertEquals("47,000.00", text(form, R.id.tvTotal));
        assertEquals("47000", field(4).getText().toString());

        // Item 0 returns a bitmap in the data extra, and item 1 returns a content Uri whose stream
        // is served from the test server's image; each adds one thumbnail.
        receipt(0, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(form.getContentResolver()).registerInputStream(picked,
                new java.net.URL(server.url().replace("ClubService", "images/receipt.png")).openStream());
        receipt(1, new Intent().setData(picked));
        assertEquals(2, ((LinearLayout) form.findViewById(R.id.multipleImages)).getChildCount());

        form.findViewById(R.id.btnSoscan).performClick();
        Dialog codeDialog = dialog();
        // Entering the code submits the form, and the server's saved message comes back in a
        // dialog.
        enter(codeDialog, "SPG002");
        Dialog saved = dialog();
        assertEquals(server.state.getJSONObject("soscan").getString("savedMessage"),
                message(saved));
        // Index 1 because the server already holds one scan at index 0. The head fields are sent
        // as field_1 to field_5, with the date reformatted.
        JSONObject scan = held("scans").getJSONObject(1);
        String[] head = {"STR-000777", "2025-06-14", "Mart Sejahtera Dago", "QR-55", "47000"};
        for (int i = 0; i < head.length; i++) {
            assertEquals(head[i], scan.getJSONObject("head").getString("field_" + (i + 1)));
        }
        assertEquals("Ground Coffee 200g", scan.getJSONArray("details").getJSONObject(1).getString("field_detail_1"));
        assertEquals(2, scan.getJSONObject("images").length());
        assertEquals("SPG002", scan.getString("spg_code"));
        click(saved, OK);
        // OK on the saved dialog returns to MemberActivity with from set to discount.
        assertEquals("discount", follow(form, MemberActivity.class).getIntent().getStringExtra("from"));

        ListView history = listOf(open(SoscanActivity.class));
        assertEquals("STR-000777", ((Map<?, ?>) history.getAdapter().getItem(0)).get("field_1"));
    }

    @Test
    public void historyPagesAndTheFormChecksFieldsRowsAndTheServer() throws Exception {
        // Eleven copies of the first scan, with ids 2 to 12, give twelve scans: ten on the first
        // page and two on the next.
        JSONArray scans = held("scans");
        for (int i = 2; i <= 12; i++) {
            scans.put(new JSONObject(scans.getJSONObject(0).toString()).put("id", "" + i));
        }
        final SoscanActivity history = open(SoscanActivity.class);
        final ListView list = listOf(history);
        assertEquals(10, list.getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rp 47,000.00", text(row, R.id.field_5));
        assertEquals("Approved", text(row, R.id.status));
        JSONArray head = server.state.getJSONObject("soscan").getJSONArray("head");
        Object total = head.remove(4); // the next page comes without field_5
        loadNextPage(list, 10, 12);
        // The column is put back after the page loads, so later loads see it again.
        head.put(total);
        // Row 0's view, recycled for a scan of the next page, hides field_5 again.
        assertEquals(android.view.View.GONE, list.getAdapter().getView(10, row, list).findViewById(R.id.field_5).getVisibility());

        // Sales validation is switched off before the form opens. The final submit below then
        // enters no code and stores an empty spg_code.
        server.state.getJSONObject("soscan").put("enablesalesvalidation", "0");
        openForm(history);
        form.findViewById(R.id.btnSoscan).performClick();
        // A blank form is refused with a dialog and an error on the receipt number, while the
        // scanned-code input gets no error.
        assertEquals(string(R.string.invalid_form), message(dialog()));
        assertEquals(String.format(string(R.string.invalid_field), "Receipt No."), field(0).getError().toString());
        assertNull(field(3).getError());

        field(0).setText("STR-1");
        field(1).setText("01/06/2025");
        pick(field(2), 0);
        form.findViewById(R.id.btnSoscan).performClick();
        // With the head filled but no rows, the submit is refused.
        assertEquals("Please add at least one item.", message(dialog()));
        ShadowToast.reset();
        // A row with a blank quantity or a blank price is refused with a toast and is not added.
        addDetail("", "1000");
        addDetail("3", "");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(string(R.string.invalid_form), ShadowToast.getTextOfLatestToast());
        addDetail("3", "1000");
        addDetail("1", "500");
        ((LinearLayout) form.findViewById(R.id.lineardynamic)).getChildAt(0).findViewById(R.id.remove).performClick();
        // Removing the first row (3 × 1000) leaves only 1 × 500, so the total is 500.00 and one
        // detail is sent.
        assertEquals("500.00", text(form, R.id.tvTotal));
        form.findViewById(R.id.btnSoscan).performClick();
        dialog();
        // Index 12, because the twelve scans already held fill indexes 0 to 11.
        JSONObject scan = held("scans").getJSONObject(12);
        assertEquals("500", scan.getJSONObject("head").getString("field_5"));
        assertEquals(1, scan.getJSONArray("details").length());
        assertEquals("", scan.getString("spg_code"));
    }
}
