/*
 * Runs once at launch: it logs an app_open analytics event, then fetches the mobile settings over
 * SOAP in the background and rebuilds the local MobileSetting table from them. Logo entries
 * trigger image downloads, and the refresh time and home logo value are kept in preferences. Once
 * the settings are in, the installed version code is compared with the minimum from AppUtils. That
 * leads either to the guest screen or to a dialog that sends the user to the store, while any load
 * error shows a short toast and closes this screen.
 */
package com.garladex.rewardclub.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.db.MobileSetting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splash screen activity. Loads the mobile settings and checks the required app version
 * before opening the guest screen.
 */
public class SplashScreenActivity extends Activity {

    /**
     * Empty means the fetch succeeded. The background task writes it and onSettingsFetched reads
     * it afterwards.
     */
    private String errorMessage = "";
    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    /**
     * Finishing here keeps the splash out of the back stack, so pressing back on the guest screen
     * does not return to it.
     */
    private void openGuestScreen() {
        Intent intent = new Intent(SplashScreenActivity.this, GuestActivity.class);
        startActivity(intent);
        finish();
    }

    private class SettingsLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return fetchSettings(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void param) {
            onSettingsFetched(param);
        }

        protected Void fetchSettings(Void... params) {
            // getSettings takes no arguments, so null is passed for the list.
            SoapCall call = new SoapCall("getSettings", null);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String response = call.response;
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equals("00")) {
                        JSONArray settings = json.getJSONArray("settings");
                        // On success the table is emptied and its SQLite autoincrement counter
                        // reset, so saved rows are numbered from 1 again. If a later row fails to
                        // parse, the rows saved before it stay and the rest are missing.
                        MobileSetting.deleteAll(MobileSetting.class);
                        MobileSetting.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'MOBILE_SETTING'");
                        boolean refreshed = false;
                        for (int i = 0; i < settings.length(); i++) {
                            JSONObject rowData = settings.getJSONObject(i);
                            String key1 = rowData.getString("key1");
                            String key2 = rowData.getString("key2");
                            String key3 = rowData.getString("key3");
                            String value1 = rowData.getString("value1");
                            String value2 = rowData.getString("value2");
                            String value3 = rowData.getString("value3");
                            MobileSetting setting = new MobileSetting(key1, key2, key3, value1, value2, value3);
                            setting.save();
                            // refreshed takes the result of each logo or homelogo download in
                            // array order, so the last such entry decides whether LAST_REFRESH is
                            // written.
                            if (key1.equals("logo")) {
                                refreshed = AppUtils.downloadAppLogo(SplashScreenActivity.this, value1);
                            }
                            if (key1.equals("homelogo")) {
                                refreshed = AppUtils.downloadHomeLogo(SplashScreenActivity.this, value1);
                            }
                        }
                        if (refreshed) {
                            AppUtils.putPreference(SplashScreenActivity.this, "LAST_REFRESH", Long.toString(System.currentTimeMillis()));
                        }
                        // The top-level homelogo value is required. If it is absent, getString
                        // throws and the whole fetch counts as failed, although the settings were
                        // already saved.
                        AppUtils.putPreference(SplashScreenActivity.this, "HOME_LOGO", json.getString("homelogo"));
                    } else {
                        errorMessage = json.getString("error");
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMessage = exception.getMessage();
                }
            }
            return null;
        }

        protected void onSettingsFetched(Void param) {
            super.onPostExecute(param);
            // Versions are compared only after a clean fetch: a minimum of 12 against an installed
            // 10 shows the update dialog, while 10 against 10 opens the guest screen. If the
            // package lookup fails, the app goes on to the guest screen.
            if (errorMessage.equals("")) {
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int currentVersion = pInfo.versionCode;
                    int minVersion = AppUtils.getMinAppVersion();
                    if (minVersion > currentVersion) {
                        showUpdateDialog();
                    } else {
                        openGuestScreen();
                    }
                } catch (PackageManager.NameNotFoundException exception) {
                    exception.printStackTrace();
                    openGuestScreen();
                }
            } else {
                // On any error the message appears in a short toast and the screen closes without
                // opening anything else.
                Toast.makeText(SplashScreenActivity.this, "Failed to retrieve data. [" + errorMessage + "]", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        private void showUpdateDialog() {
            new AlertDialog.Builder(SplashScreenActivity.this)
                    .setTitle(R.string.new_version_required)
                    .setMessage(R.string.new_version_info)
                    .setPositiveButton(R.string.to_google_playstore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                            // The market scheme opens this package's store page, and the splash
                            // stays open beneath it.
                            marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(marketLaunch);
                        }
                    })
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The event records member_id as GUEST when no member ID is stored; otherwise it records
        // the stored ID under the key memeberid. getPreference must return a non-null string for
        // the length check.
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        String memberId = AppUtils.getPreference(this, "MEMBER_ID");
        if (memberId.length() == 0) {
            bundle.putString("member_id","GUEST");
        }
        else
        {
            bundle.putString("memeberid",memberId);
        }
        analytics.logEvent("app_open", bundle);
        // The settings fetch starts after logging, and its result is the only thing that moves the
        // user on from this screen.
        new SettingsLoadTask().execute();
    }
}
