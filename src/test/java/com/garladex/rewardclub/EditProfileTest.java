/*
 * Tests the profile editor, whose fields are built at run time from server data and found by their
 * tag. A form counts as loaded once the "nama" field exists, so open and the rotation test wait
 * for it before touching anything. Edits go through the picker dialogs and text fields, and then
 * the test checks the member's profile in server.state. The tests cover saving and loading again,
 * keeping edits through recreation, a refused save that can be retried, and a failed load whose
 * dialog closes the screen.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garladex.rewardclub.activity.EditprofileActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.fragment.ProfileFragment;
import com.garladex.rewardclub.components.AppUtils;

import dmax.dialog.SpotsDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditProfileTest extends ServerTestCase {
    private static EditText field(EditprofileActivity edit, String name) {
        // Fields have no fixed ids; each is found by its tag inside layoutFields, and the lookup
        // returns null until the form is built.
        return (EditText) edit.findViewById(R.id.layoutFields).findViewWithTag(name);
    }

    private static EditprofileActivity open(Intent intent) throws Exception {
        EditprofileActivity edit = Robolectric.buildActivity(EditprofileActivity.class, intent).setup().get();
        // Only a field that exists proves the server data has arrived, because the layout is
        // filled asynchronously.
        waitUntil(() -> field(edit, "nama") != null);
        return edit;
    }

    private JSONObject profile() throws Exception {
        // The logged-in member is the first entry in members, so this is the record the editor
        // saves to.
        return server.state.getJSONArray("members").getJSONObject(0).getJSONObject("profile");
    }

    @Test
    public void editedProfileIsSavedAndLoadedAgain() throws Exception {
        ProfileFragment profile = ProfileTest.accountTab();
        profile.getView().findViewById(R.id.btnEditProfile).performClick();
        // This Intent is kept and used again below, so the second open starts the editor the same
        // way the account tab did.
        Intent intent = shadowOf(profile.getActivity()).getNextStartedActivity();
        EditprofileActivity edit = open(intent);
        assertEquals("Andi Pratama", text(edit.getWindow().getDecorView(), R.id.tvNama));
        assertEquals("8800100001", text(edit.getWindow().getDecorView(), R.id.tvMemberID));
        for (String readOnly : new String[] {"nama", "email", "notelp", "nohp", "jeniskeanggotaan"}) {
            assertFalse(readOnly, field(edit, readOnly).isEnabled());
        }
        assertEquals("Andi Pratama", field(edit, "nama").getText().toString());
        assertEquals("Gold", field(edit, "jeniskeanggotaan").getText().toString());
        assertEquals("Jakarta", field(edit, "alamat3").getText().toString());
        assertEquals("05/03/1990", field(edit, "tgllahir").getText().toString());

        field(edit, "tgllahir").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        // DatePicker months are zero-based, so 6 is July and the field shows 17/07/1991.
        picker.updateDate(1991, 6, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date listener runs through the main looper, so the looper must be idle before the
        // field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17/07/1991", field(edit, "tgllahir").getText().toString());

        field(edit, "alamat3").performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        ListView list = find(cities.getWindow().getDecorView(), ListView.class);
        // The city dialog lists six entries; position 1 is Bandung.
        assertEquals(6, list.getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Bandung", field(edit, "alamat3").getText().toString());
        // Picking a city closes the dialog with no extra button press.
        assertFalse(cities.isShowing());
        field(edit, "tempatlahir").setText("Surabaya");

        edit.findViewById(R.id.btnSaveProfile).performClick();
        // The editor finishes only after the server accepts the save, so finishing marks success.
        waitUntil(edit::isFinishing);
        assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Bandung", profile().getString("alamat3"));
        assertEquals("Surabaya", profile().getString("tempatlahir"));
        // The field shows day/month/year, but the server stores the date as year-month-day.
        assertEquals("1991-07-17", profile().getString("tgllahir"));
        assertEquals("Andi Pratama", profile().getString("nama"));
        // On success the editor starts the account screen, and that screen must open from the
        // Intent it sent.
        ProfileTest.accountTab(shadowOf(edit).getNextStartedActivity());

        EditprofileActivity again = open(intent);
        assertEquals("17/07/1991", field(again, "tgllahir").getText().toString());
        assertEquals("Bandung", field(again, "alamat3").getText().toString());
        assertEquals("Surabaya", field(again, "tempatlahir").getText().toString());
    }

    @Test
    public void editsSurviveRotation() throws Exception {
        loginAs(EMAIL, PASSWORD);
        ActivityController<EditprofileActivity> controller = Robolectric.buildActivity(EditprofileActivity.class).setup();
        waitUntil(() -> field(controller.get(), "nama") != null);
        field(controller.get(), "tempatlahir").setText("Surabaya");
        // Recreation rebuilds the fields from the server again; the typed place of birth must
        // survive while untouched fields show server values.
        controller.recreate();
        waitUntil(() -> field(controller.get(), "nama") != null);
        assertEquals("Surabaya", field(controller.get(), "tempatlahir").getText().toString());
        assertEquals("Jakarta", field(controller.get(), "alamat3").getText().toString());
    }

    @Test
    public void failedSaveKeepsTheFormForALaterSaveAndFailedLoadOffersClose() throws Exception {
        loginAs(EMAIL, PASSWORD);
        EditprofileActivity edit = open(new Intent());
        // A value of only a space makes the server refuse the save.
        field(edit, "tempatlahir").setText(" ");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(edit.getString(R.string.saved_failed), ShadowToast.getTextOfLatestToast());
        // After a refused save the editor stays open and the server value is still the old
        // Bandung, so the same form can be saved again.
        assertFalse(edit.isFinishing());
        assertEquals("Bandung", profile().getString("tempatlahir"));
        field(edit, "tempatlahir").setText("Surabaya");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals(MemberActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Surabaya", profile().getString("tempatlahir"));

        // An unknown AUTH_ID makes the profile load fail.
        AppUtils.putPreference(context(), "AUTH_ID", "expired");
        EditprofileActivity failed = Robolectric.buildActivity(EditprofileActivity.class).setup().get();
        // The loading spinner is itself an AlertDialog, so the wait goes on until a different
        // dialog has replaced it.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof SpotsDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(failed.getString(R.string.generate_failed), shadowOf(dialog).getMessage().toString());
        // No fields are built when the load fails.
        assertEquals(0, ((ViewGroup) failed.findViewById(R.id.layoutFields)).getChildCount());
        // The negative button closes the editor; the looper must run before finishing is visible.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
    }
}
