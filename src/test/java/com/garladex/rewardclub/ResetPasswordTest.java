/*
 * Exercises the password reset page reached from the login page. The e-mail is checked on the
 * device, and then the server either mails a new password or refuses. reset() reports null for a
 * success toast or the text of an error dialog. The tests check that the mailed password replaces
 * the old one, that bad input sends nothing, and that each server or network failure shows its own
 * message.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.fragment.LoginFragment;
import com.garladex.rewardclub.activity.fragment.ResetPasswordFragment;
import com.garladex.rewardclub.components.SoapCall;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ResetPasswordTest extends GuestTestCase {
    private GuestActivity guest;

    /** Opens the reset page through the login page's Forgot Password? link. */
    private EditText openResetPage() throws Exception {
        guest = openGuest();
        clickSpan(guest, R.id.lblForgetPassword);
        waitForFragment(guest, ResetPasswordFragment.class);
        return guest.findViewById(R.id.txtEmail);
    }

    /** Sends the reset and returns the message of the error dialog, or null on success. */
    private String reset(String email) throws Exception {
        ((EditText) guest.findViewById(R.id.txtEmail)).setText(email);
        final int toasts = ShadowToast.shownToastCount();
        // The toast count and the latest dialog are taken before the click, so the wait accepts
        // only a new toast or a new dialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        guest.findViewById(R.id.btnReset).performClick();
        // && binds tighter than ||, so the wait ends on a new toast, or on a newer dialog that has
        // a message; a newer dialog without a message keeps it waiting.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() != before && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null);
        // If a toast and a dialog both appeared, the toast wins and null is returned.
        return ShadowToast.shownToastCount() > toasts ? null
                : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void mailsNewPasswordThatSignsIn() throws Exception {
        openResetPage();
        assertEquals(null, reset(EMAIL));
        assertEquals(guest.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
        waitForFragment(guest, LoginFragment.class);

        String mailed = mailedPassword(EMAIL);
        // PASSWORD no longer works while the mailed one does, so the reset replaced the password
        // rather than adding one.
        assertFalse(logsIn(guest, EMAIL, PASSWORD));
        assertTrue(logsIn(guest, EMAIL, mailed));
    }

    @Test
    public void checksEmailAndLinksBackToSignIn() throws Exception {
        EditText email = openResetPage();
        Dialog before = ShadowDialog.getLatestDialog();
        guest.findViewById(R.id.btnReset).performClick();
        // Empty and blank input both give required_email, while a value with no "@" gives
        // invalid_email.
        assertEquals(guest.getString(R.string.required_email), email.getError().toString());
        email.setText("   ");
        guest.findViewById(R.id.btnReset).performClick();
        assertEquals(guest.getString(R.string.required_email), email.getError().toString());
        email.setText("andi.example.com");
        guest.findViewById(R.id.btnReset).performClick();
        assertEquals(guest.getString(R.string.invalid_email), email.getError().toString());
        // No dialog opened and the first member's password is still PASSWORD, so none of the three
        // clicks sent a reset.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(PASSWORD, server.state.getJSONArray("members").getJSONObject(0).getString("password"));

        guest.findViewById(R.id.signIn).performClick();
        waitForFragment(guest, LoginFragment.class);
    }

    @Test
    public void showsServerRefusals() throws Exception {
        openResetPage();
        assertEquals(guest.getString(R.string.email_not_exist), reset("nobody@example.com"));
        // Removing "outbox" from the server state makes the server refuse the next reset, shown as
        // reset_failed with the password unchanged. The array is kept so it can be put back.
        JSONArray outbox = (JSONArray) server.state.remove("outbox");
        assertEquals(guest.getString(R.string.reset_failed), reset(EMAIL));
        assertEquals(PASSWORD, server.state.getJSONArray("members").getJSONObject(0).getString("password"));
        // Nothing listens on port 1, so the call fails at connect and the app shows
        // error_occurred.
        SoapCall.address = "http://localhost:1/ClubService";
        assertEquals(guest.getString(R.string.error_occurred), reset(EMAIL));

        // Restoring both the outbox and the address brings back a successful reset, proving the
        // earlier failures left nothing stuck.
        server.state.put("outbox", outbox);
        SoapCall.address = server.url();
        assertEquals(null, reset(EMAIL));
    }
}
