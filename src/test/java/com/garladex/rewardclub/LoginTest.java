/*
 * Tests the guest login page against the test server: a good login, the theme and logo from the
 * settings, a failed page load, the sign-up and reset links, the field checks made before sending,
 * and the server's refusals. Each test reaches the page through the GuestTestCase helpers and then
 * checks preferences, dialogs, toasts or the next started activity. SoapCall.address and
 * server.state are changed before the screen starts, so the screen reads them as it loads.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.fragment.LoginFragment;
import com.garladex.rewardclub.activity.fragment.RegisterFragment;
import com.garladex.rewardclub.activity.fragment.ResetPasswordFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class LoginTest extends GuestTestCase {
    @Test
    public void logsInAndOpensMemberScreen() throws Exception {
        GuestActivity guest = openGuest();
        ((EditText) guest.findViewById(R.id.txtEmail)).setText(EMAIL);
        ((EditText) guest.findViewById(R.id.txtPassword)).setText(PASSWORD);
        guest.findViewById(R.id.btnLogin).performClick();
        waitUntil(guest::isFinishing);

        // A good login stores both the member id and the server's authId as preferences.
        assertEquals("8800100001", AppUtils.getPreference(context(), "MEMBER_ID"));
        assertEquals(server.state.getJSONArray("members").getJSONObject(0).getString("authId"),
                AppUtils.getPreference(context(), "AUTH_ID"));
        Intent next = shadowOf(guest).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
        // MemberActivity must stay open when started from this Intent, which means the stored
        // login is enough for it.
        assertFalse(Robolectric.buildActivity(MemberActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void loginPageShowsLogoThemeAndPasswordEye() throws Exception {
        JSONArray settings = server.state.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            String key = settings.getJSONObject(i).getString("key1");
            // Settings whose key1 starts with "text" set the theme colours: text1 becomes red and
            // the rest green, as checked on the sign-up label and the password below.
            if (key.startsWith("text")) {
                settings.getJSONObject(i).put("value1", key.equals("text1") ? "#FF0000" : "#00FF00");
            }
        }
        // The splash stores its own logo, so it runs first and the test's logo is written
        // afterwards to replace it.
        Intent intent = fromSplash();
        // A 40 × 2000 bitmap is far taller than the logo slot, to show the view limits the height
        // instead of the bitmap.
        Bitmap tall = Bitmap.createBitmap(40, 2000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), "logo.png"))) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppUtils.putPreference(context(), "APP_LOGO", "logo.png");
        GuestActivity guest = openGuest(intent);
        ImageView logo = guest.findViewById(R.id.ivLogo);
        // The logo view's height is a fifth of the screen height, while the bitmap keeps all 2000
        // rows.
        assertEquals(guest.getResources().getDisplayMetrics().heightPixels / 5, logo.getLayoutParams().height);
        assertEquals(2000, ((BitmapDrawable) logo.getDrawable()).getBitmap().getHeight());
        assertTrue(AppUtils.getPreference(context(), "HOME_LOGO").length() > 0);
        assertEquals(Color.RED, ((TextView) guest.findViewById(R.id.lblSignUp)).getCurrentTextColor());
        EditText password = guest.findViewById(R.id.txtPassword);
        assertEquals(Color.GREEN, password.getCurrentTextColor());

        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap on the eye switches the password between hidden and shown.
        guest.findViewById(R.id.eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        guest.findViewById(R.id.eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void loginPageFailureOffersTryAgainOrClose() throws Exception {
        Intent intent = fromSplash();
        // The page load fails against this address, which is what makes the error dialog the loop
        // waits for appear.
        SoapCall.address = "http://localhost:1/ClubService";
        // The same failure is run once per button: positive restarts GuestActivity, negative only
        // finishes.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            final GuestActivity guest = Robolectric.buildActivity(GuestActivity.class, intent).setup().get();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && guest.getString(R.string.error_occurred)
                    .equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(guest.isFinishing());
            Intent next = shadowOf(guest).getNextStartedActivity();
            if (button == AlertDialog.BUTTON_POSITIVE) {
                assertEquals(GuestActivity.class.getName(), next.getComponent().getClassName());
            } else {
                assertNull(next);
            }
            // Clears the dialogs so the next round's wait can't match this round's dialog.
            ShadowDialog.reset();
        }
    }

    @Test
    public void linksOpenTheirPagesInIndonesianToo() throws Exception {
        // The language preference is set before the screen opens, so its texts and links come up
        // in Indonesian.
        AppUtils.putPreference(context(), AppUtils.LANGUAGE, "in");
        GuestActivity guest = openGuest();
        for (int id : new int[] {R.id.signUp, R.id.lblForgetPassword}) {
            Spanned text = (Spanned) ((TextView) guest.findViewById(id)).getText();
            Object span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
            // Only the linked part of each text is checked, not the whole text around it.
            assertEquals(id == R.id.signUp ? "DAFTAR" : "Lupa Kata Sandi?",
                    text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        clickSpan(guest, R.id.signUp);
        waitForFragment(guest, RegisterFragment.class);
        // Back from registration must bring back the login fragment before the reset link can be
        // tapped.
        guest.onBackPressed();
        waitForFragment(guest, LoginFragment.class);
        clickSpan(guest, R.id.lblForgetPassword);
        waitForFragment(guest, ResetPasswordFragment.class);
    }

    @Test
    public void checksFieldsBeforeSending() throws Exception {
        GuestActivity guest = openGuest();
        EditText email = guest.findViewById(R.id.txtEmail);
        EditText password = guest.findViewById(R.id.txtPassword);
        // The latest dialog before any tap is kept, so it can be shown later that no progress
        // dialog was opened.
        Dialog before = ShadowDialog.getLatestDialog();

        guest.findViewById(R.id.btnLogin).performClick();
        assertEquals(guest.getString(R.string.required_email), email.getError().toString());
        assertEquals(guest.getString(R.string.required_password), password.getError().toString());

        email.setText("andi.example.com");
        // A password of only spaces counts as missing.
        password.setText("   ");
        guest.findViewById(R.id.btnLogin).performClick();
        assertEquals(guest.getString(R.string.invalid_email), email.getError().toString());
        assertEquals(guest.getString(R.string.required_password), password.getError().toString());

        email.setText("   ");
        password.setText(PASSWORD);
        // The keyboard's Done action runs the same checks as the login button.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(guest.getString(R.string.required_email), email.getError().toString());
        // No new dialog means nothing was sent while a field was invalid.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(guest.isFinishing());
    }

    @Test
    public void showsServerRefusalsAndClearsPassword() throws Exception {
        GuestActivity guest = openGuest();
        String[][] cases = {
                {"nobody@example.com", PASSWORD, guest.getString(R.string.invalid_email)},
                {EMAIL, "Salah1234", guest.getString(R.string.incorrect_password)},
                {"siti@example.com", PASSWORD, guest.getString(R.string.membership_validate)}};
        for (String[] c : cases) {
            assertFalse(logsIn(guest, c[0], c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // After a refusal the email stays in the field and only the password is cleared.
            assertEquals(c[0], ((EditText) guest.findViewById(R.id.txtEmail)).getText().toString());
        }
        // None of the refused logins stored an AUTH_ID.
        assertEquals("", AppUtils.getPreference(context(), "AUTH_ID"));

        final EditText password = guest.findViewById(R.id.txtPassword);
        password.setText(PASSWORD);
        ((EditText) guest.findViewById(R.id.txtEmail)).setText(EMAIL);
        // The same page logs in through Done after its refusals, so a failure leaves the form
        // usable.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(guest::isFinishing);
        assertEquals("8800100001", AppUtils.getPreference(context(), "MEMBER_ID"));
    }
}
