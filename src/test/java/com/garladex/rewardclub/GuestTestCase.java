/*
 * Shared helpers for the guest screens: running the splash, opening GuestActivity once its login
 * page is ready, following its text links, waiting for a fragment swap, logging in and reading a
 * mailed password from the server. fromSplash runs first and gives the Intent that openGuest
 * reuses, so the guest screen starts with the settings and logo the splash stored. Every wait
 * polls until a visible state appears, because loads and fragment swaps finish asynchronously.
 */
package com.garladex.rewardclub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.SplashScreenActivity;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for the guest screens: GuestActivity with its login, registration and reset fragments. */
public abstract class GuestTestCase extends ServerTestCase {
    /** Runs the splash, which stores the settings and the logo, and returns the Intent it starts. */
    protected static Intent fromSplash() throws Exception {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash finishes only after it has started the next screen, so the Intent below is
        // then available.
        waitUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    protected static GuestActivity openGuest() throws Exception {
        return openGuest(fromSplash());
    }

    /** Starts GuestActivity and waits until the login page's background has loaded. */
    protected static GuestActivity openGuest(Intent intent) throws Exception {
        final GuestActivity guest = Robolectric.buildActivity(GuestActivity.class, intent).setup().get();
        // The login page's background turns into a BitmapDrawable only once the image has loaded,
        // so the wait covers the fragment and its image.
        waitUntil(() -> guest.findViewById(R.id.sv_login_fragment) != null
                && guest.findViewById(R.id.sv_login_fragment).getBackground() instanceof BitmapDrawable);
        return guest;
    }

    /** Taps the link that the login page puts into the text as a ClickableSpan. */
    protected static void clickSpan(GuestActivity guest, int id) {
        TextView text = guest.findViewById(id);
        Spanned spanned = (Spanned) text.getText();
        // Only the first ClickableSpan is tapped; each text these tests use carries one link.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    }

    protected static <T extends Fragment> T waitForFragment(final GuestActivity guest, final Class<T> type)
            throws Exception {
        // Both the fragment type and its view are checked, because a newly added fragment has no
        // view until it has been created.
        waitUntil(() -> type.isInstance(guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                && guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
        return type.cast(guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Signs in on the login page shown; true when it opened MemberActivity. */
    protected static boolean logsIn(final GuestActivity guest, String email, String password) throws Exception {
        ((EditText) guest.findViewById(R.id.txtEmail)).setText(email);
        final EditText passwordField = guest.findViewById(R.id.txtPassword);
        passwordField.setText(password);
        guest.findViewById(R.id.btnLogin).performClick();
        // A refused login clears the password field, so whichever comes first, finishing or an
        // empty password, ends the wait.
        waitUntil(() -> guest.isFinishing() || passwordField.getText().length() == 0);
        Intent next = shadowOf(guest).getNextStartedActivity();
        // A login counts only if the activity finished and the screen it started is
        // MemberActivity.
        return guest.isFinishing() && next.getComponent().getClassName().equals(MemberActivity.class.getName());
    }

    /** The password in the last message the stand-in "mailed" to this address. */
    protected String mailedPassword(String email) throws Exception {
        // Resolves /outbox against the server's base URL and encodes the address so characters
        // like + survive the query.
        URL outbox = new URL(new URL(server.url()), "/outbox?to=" + URLEncoder.encode(email, "UTF-8"));
        try (InputStream in = outbox.openStream()) {
            // The "\\A" delimiter reads the whole reply as one token, and the pattern takes the
            // first word after "password:" or "password is:".
            Matcher m = Pattern.compile("password(?: is)?: (\\S+)").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            if (!m.find()) {
                throw new AssertionError("no password mailed to " + email);
            }
            return m.group(1);
        }
    }
}
