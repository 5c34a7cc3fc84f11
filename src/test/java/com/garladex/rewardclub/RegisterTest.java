/*
 * Drives the member registration form of GuestActivity from start to finish against the server
 * started for each test. Results are read from toasts, field errors, dialogs and the server's JSON
 * state. Helpers open the form from the login page, type the text fields, set the picker and date
 * fields through their dialogs, and press register while waiting for the toast that follows. The
 * tests cover a sign-up whose mailed password then signs in, and how the form is built from the
 * server's lists. They also cover on-device checks that send nothing, server refusals, and reusing
 * the form after leaving it or after a failed background load.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.fragment.LoginFragment;
import com.garladex.rewardclub.activity.fragment.RegisterFragment;
import com.garladex.rewardclub.components.SoapCall;

import clubserver.ClubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends GuestTestCase {
    /**
     * Set by openForm and read by every helper, so openForm must run first in each test.
     */
    private GuestActivity guest;

    /** Opens the form through the login page's SIGN UP link and waits until it is built. */
    private void openForm() throws Exception {
        guest = openGuest();
        clickSpan(guest, R.id.signUp);
        waitForFragment(guest, RegisterFragment.class);
        // The fragment can be attached before its field rows exist; waiting for at least one child
        // keeps field() lookups from returning null.
        waitUntil(() -> fields().getChildCount() > 0);
    }

    private LinearLayout fields() {
        return guest.findViewById(R.id.layoutFields);
    }

    private EditText field(String tag) {
        // Fields are found by view tag, so a tag the form did not build gives null, as
        // buildsFormFromRegistrationForm checks for "jeniskeanggotaan".
        return fields().findViewWithTag(tag);
    }

    /** Taps a picker field and returns the list of its dialog. */
    private ListView openPicker(String tag) {
        field(tag).performClick();
        // Idling the main looper lets the click create and show its dialog before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    private void pick(String tag, int position) {
        ListView list = openPicker(tag);
        // performItemClick gets a real row view built from the adapter for that position, and the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void pickDate(int year, int month, int day) {
        field("tgllahir").performClick();
        // The latest dialog after the click is taken as the date picker; the cast fails if the
        // field opened anything else.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker, so pickDate(1995, 4, 17) means 17 May 1995,
        // sent as "1995-05-17".
        dialog.updateDate(year, month, day);
        // The positive button commits the date, and idling lets the field's listener write its
        // text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills every field as a member would, for the given e-mail, card number and PIN. */
    private void fillForm(String email, String card, String pin) {
        String[][] typed = {{"nama", "Budi Santoso"}, {"email", email}, {"notelp", "0215550199"},
                {"nohp", "081298765432"}, {"tempatlahir", "Bogor"}, {"alamat1", "Jl. Sudirman 5"},
                {"nomember", card}, {"pin", pin}};
        for (String[] t : typed) {
            field(t[0]).setText(t[1]);
        }
        // Date and picker fields are set through their dialogs, not typed. Position 1 gives
        // "Bandung" for alamat3 and "Female" for jeniskelamin.
        pickDate(1995, 4, 17);
        for (String tag : new String[] {"jeniskelamin", "alamat3", "alamat5", "pendidikan", "droppoint"}) {
            pick(tag, 1);
        }
    }

    private void register() throws Exception {
        // The count is taken before the click so an earlier toast cannot end the wait. Success and
        // every refusal both end in a toast, so callers compare its text.
        final int toasts = ShadowToast.shownToastCount();
        guest.findViewById(R.id.btnRegister).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void registersMemberWhoCanThenSignIn() throws Exception {
        openForm();
        fillForm("budi@example.com", "8800100002", "222222");
        ((CheckBox) guest.findViewById(R.id.checkBox)).setChecked(true);
        register();

        assertEquals(guest.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(guest.isFinishing());
        // The analytics event carries none of the submitted PIN, e-mail or phone number.
        String signUp = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("sign_up ")).findFirst().get().msg;
        for (String value : new String[] {"222222", "budi@example.com", "081298765432"}) {
            assertFalse(signUp, signUp.contains(value));
        }
        // A new member is appended, so the last element of members is the one just registered; its
        // id is the card number typed in the form.
        JSONObject member = server.state.getJSONArray("members").getJSONObject(server.state.getJSONArray("members").length() - 1);
        assertEquals("8800100002", member.getString("id"));
        assertEquals("1", member.getString("isupdate"));
        JSONObject profile = member.getJSONObject("profile");
        assertEquals("budi@example.com", profile.getString("email"));
        // The date picked as (1995, 4, 17) comes back as month 05, the zero-based 4 plus one.
        assertEquals("1995-05-17", profile.getString("tgllahir"));
        assertEquals("Bandung", profile.getString("alamat3"));

        // After success a fresh GuestActivity is started. The member signs in there with the
        // password from the mail for that address, since no password was typed into the form.
        Intent next = shadowOf(guest).getNextStartedActivity();
        assertEquals(GuestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logsIn(openGuest(next), "budi@example.com", mailedPassword("budi@example.com")));
    }

    @Test
    public void buildsFormFromRegistrationForm() throws Exception {
        // Appending to the server's "kota" list before the form opens shows the city picker is
        // filled from server data. The list then holds 7 entries, with the new one last at
        // position 6.
        server.state.getJSONObject("lists").getJSONArray("kota").put("Bogor");
        openForm();

        assertEquals(14, fields().getChildCount());
        assertNull(field("jeniskeanggotaan"));
        assertEquals("Member Card No.", field("nomember").getHint().toString());
        // 120 'a' characters are typed, but only 100 stay, so the name field caps its input at
        // 100.
        field("nama").setText(new String(new char[120]).replace('\0', 'a'));
        assertEquals(100, field("nama").length());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field("pin").getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, field("nohp").getInputType());
        // Without a key listener the gender field cannot be typed into and takes its value from
        // the picker only.
        assertNull(field("jeniskelamin").getKeyListener());

        ListView cities = openPicker("alamat3");
        assertEquals(7, cities.getAdapter().getCount());
        assertEquals("Bogor", cities.getAdapter().getItem(6));
        cities.performItemClick(null, 6, 6);
        assertEquals("Bogor", field("alamat3").getText().toString());
        ListView genders = openPicker("jeniskelamin");
        assertEquals("Female", genders.getAdapter().getItem(1));

        // TYPE_NULL keeps the keyboard off the date field. Its text is shown day first, so month 2
        // (zero-based) appears as 03 in "05/03/1990".
        assertEquals(InputType.TYPE_NULL, field("tgllahir").getInputType());
        pickDate(1990, 2, 5);
        assertEquals("05/03/1990", field("tgllahir").getText().toString());
    }

    @Test
    public void flagsMissingFieldsAndSendsNothing() throws Exception {
        openForm();
        // The member count is kept to prove later that nothing reached the server.
        int members = server.state.getJSONArray("members").length();
        field("email").setText("budi.example.com");
        // Only spaces count as missing, so "nama" is flagged like the empty fields.
        field("nama").setText("   ");
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicked without register(), because the errors are read straight after the click with no
        // toast to wait for.
        guest.findViewById(R.id.btnRegister).performClick();

        assertEquals(guest.getString(R.string.invalid_email), field("email").getError().toString());
        // Each tag is paired with the label passed to invalid_field, so every error names its own
        // field.
        for (String[] required : new String[][] {{"nama", "Nama"}, {"notelp", "No Telp"}, {"nohp", "No HP"},
                {"tempatlahir", "Tempat Lahir"}, {"tgllahir", "Tanggal Lahir"}, {"jeniskelamin", "Jenis Kelamin"},
                {"alamat1", "Alamat 1"}, {"alamat3", "Alamat 3"}, {"alamat5", "Alamat 5"}}) {
            assertEquals(guest.getString(R.string.invalid_field, required[1]), field(required[0]).getError().toString());
        }
        // These four tags may stay empty without an error.
        for (String optional : new String[] {"pendidikan", "droppoint", "nomember", "pin"}) {
            assertNull(field(optional).getError());
        }
        // The latest dialog is unchanged, so the click opened none, and the unchanged member count
        // shows no registration was stored.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(members, server.state.getJSONArray("members").length());
    }

    @Test
    public void showsServerRefusals() throws Exception {
        openForm();
        int members = server.state.getJSONArray("members").length();
        // Each row holds e-mail, card number, PIN and the expected toast. EMAIL already belongs to
        // a member, the second row pairs a known card with a PIN the server refuses, and the third
        // uses a card that is already registered.
        String[][] cases = {
                {EMAIL, "", "", guest.getString(R.string.email_have_registered)},
                {"budi@example.com", "8800100002", "999999", guest.getString(R.string.invalid_pin_or_card_number, "Member Card No.", "PIN")},
                {"budi@example.com", "8800100005", "555555", guest.getString(R.string.card_number_registered, "Member Card No.")}};
        for (String[] c : cases) {
            // Every field is retyped and every list re-picked each round, since a refusal leaves
            // the form on screen.
            fillForm(c[0], c[1], c[2]);
            register();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(members, server.state.getJSONArray("members").length());
        // The typed values survive a refusal, so the member can correct and resend.
        assertEquals("Budi Santoso", field("nama").getText().toString());
    }

    @Test
    public void formIsBackAfterSignInAndBack() throws Exception {
        openForm();
        // Going to sign in and back replaces the fragment. The form must then be built again with
        // all 14 rows and still submit, with card number and PIN left empty as optional.
        guest.findViewById(R.id.signIn).performClick();
        waitForFragment(guest, LoginFragment.class);
        guest.onBackPressed();
        waitForFragment(guest, RegisterFragment.class);

        assertEquals(14, fields().getChildCount());
        fillForm("budi@example.com", "", "");
        register();
        assertEquals(guest.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registersAfterBackgroundErrorWasDismissed() throws Exception {
        openForm();
        guest.findViewById(R.id.signIn).performClick();
        // Waits until the login page's background image has loaded, so that load cannot be the one
        // that fails once the server stops.
        waitUntil(() -> guest.findViewById(R.id.sv_login_fragment) != null
                && guest.findViewById(R.id.sv_login_fragment).getBackground() instanceof BitmapDrawable);
        // Stopping the server before going back makes the register form's own loads fail, which is
        // what brings up the alert dialog waited for below.
        server.stop();
        guest.onBackPressed();
        waitForFragment(guest, RegisterFragment.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        // A new server on a fresh free port replaces the stopped one, and SoapCall is pointed at
        // it. Assigning the field lets stopServer stop this server after the test.
        server = ClubServer.start(0);
        SoapCall.address = server.url();
        fillForm("budi@example.com", "", "");
        register();
        assertEquals(guest.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(guest.isFinishing());
    }
}
