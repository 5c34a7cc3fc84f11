/*
 * Starts SplashScreenActivity against the test server and checks its three outcomes. Settings can
 * be stored and the login page opened, an update dialog can appear when the minimum version is
 * higher, or the screen can finish with a toast when the server cannot be reached. The setting
 * helper finds an entry in the server's settings array by key1, so a test can change its value1
 * before the splash loads it.
 */
package com.garladex.rewardclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.SplashScreenActivity;
import com.garladex.rewardclub.activity.fragment.LoginFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.db.MobileSetting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SplashScreenTest extends ServerTestCase {
    private JSONObject setting(String key) throws Exception {
        JSONArray settings = server.state.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("key1").equals(key)) {
                return settings.getJSONObject(i);
            }
        }
        // A missing key fails the test at once, with the key as the message.
        throw new AssertionError(key);
    }

    @Test
    public void storesSettingsAndOpensLoginPage() throws Exception {
        // A stale local row is saved first. The count afterwards equals the server's list, so the
        // old rows are replaced rather than added to.
        new MobileSetting("stale", "", "", "x", "", "").save();
        setting("theme2").put("value1", "#123456");
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> splash.isFinishing());

        assertEquals(server.state.getJSONArray("settings").length(), MobileSetting.count(MobileSetting.class));
        // APP_LOGO holds a file name under the app's files directory, and a non-empty file there
        // means the logo was written.
        assertTrue(new File(context().getFilesDir(), AppUtils.getPreference(context(), "APP_LOGO")).length() > 0);
        assertTrue(AppUtils.getPreference(context(), "HOME_LOGO").length() > 0);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuestActivity.class.getName(), next.getComponent().getClassName());
        final GuestActivity guest = Robolectric.buildActivity(GuestActivity.class, next).setup().get();
        final LoginFragment login = (LoginFragment) guest.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(login);
        // The login background arrives later as a bitmap. The sign-up area's color comes from the
        // theme2 value set above.
        waitUntil(() -> guest.findViewById(R.id.sv_login_fragment).getBackground() instanceof BitmapDrawable);
        assertEquals(Color.parseColor("#123456"),
                ((ColorDrawable) guest.findViewById(R.id.linearLayoutsignup).getBackground()).getColor());
    }

    @Test
    public void asksForUpdateWhenMinimumVersionIsAboveVersionCode() throws Exception {
        // A minversion of 2 is above the app's version code, so no activity starts, the dialog
        // stays shown and getMinAppVersion reports the stored 2.
        setting("minversion").put("value1", "2");
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertEquals(2, AppUtils.getMinAppVersion());
    }

    @Test
    public void closesWithToastWhenServerUnreachable() throws Exception {
        // An address with nothing to answer on port 1 makes the settings load fail. The toast
        // starts with the fixed text and then gives the error in brackets.
        SoapCall.address = "http://localhost:1/ClubService";
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> splash.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to retrieve data. ["));
    }
}
