/*
 * Builds the settings screen: it fills in the installed version name and links each option's icon
 * and field to the change-password, change-language and FAQ screens or to a logout confirmation.
 * The feed switch starts from the stored "NEWS" preference. Each change by the user subscribes to
 * or unsubscribes from the "news" Firebase topic, saves "1" or "0" back to that preference, and
 * starts a FeedSwitchTask that sends the flag to the server in the background. The newsSetting
 * value read in onCreateView also decides whether the notification menu item shows a count badge
 * or the empty icon. Logout empties the stored credentials and replaces the task with the guest
 * screen.
 */
package com.garladex.rewardclub.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.ChangelanguageActivity;
import com.garladex.rewardclub.activity.ChangepasswordActivity;
import com.garladex.rewardclub.activity.FaqActivity;
import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingFragment extends Fragment {
    ImageView badgeIcon;
    TextView badgeCountText;
    /**
     * Written by FeedSwitchTask on its background thread when the call fails; empty means no
     * error, and onPostExecute resets it to empty once it has been shown.
     */
    String errorMessage = "";
    private SpotsDialog progressDialog;
    ImageView logoutLogo, changePasswordIcon, changeLanguageIcon, faqIcon;
    Switch notificationSwitch, feedSwitch;
    /**
     * Count shown on the notification badge; any value of 0 or below selects the empty icon
     * instead.
     */
    private int unreadCount;
    EditText logoutField, changePasswordField, notificationField, feedField, changeLanguageField, faqField;
    TextView versionText;
    /**
     * Holds "1" or "0" to mirror the notification switch once it has been toggled, and stays empty
     * until then.
     */
    String notificationFlag = "";
    /**
     * Holds "1" or "0", set by the feed switch listener just before FeedSwitchTask starts; the
     * task reads it on its background thread as the value to send.
     */
    String feedFlag = "";
    private FeedSwitchTask feedSwitchTask;
    /**
     * Captured once from the "NEWS" preference in onCreateView; the switch listener saves to the
     * preference but does not update this field, so the menu keeps the value from when the view
     * was built.
     */
    String newsSetting = "";

    /**
     * Returns a new listener on each call; every menu variant attaches one to its badge icon so
     * that a tap opens the notifications and news screen.
     */
    private View.OnClickListener createNotificationClickListener(){
        View.OnClickListener notificationclickhandler = new View.OnClickListener() {
            public void onClick(View v) {
                Intent notifIntent = new Intent(getActivity(), NotificationandNewsActivity.class);
                startActivity(notifIntent);
            }
        };
        return notificationclickhandler;
    }

    /**
     * Only the positive button calls logout; the negative button just closes the dialog and leaves
     * the session as it is.
     */
    private void showLogoutDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.log_out_confirmation));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Stores empty strings for both credentials, then starts GuestActivity with NEW_TASK and
     * CLEAR_TASK, which drops the existing back stack so Back cannot return to the signed-in
     * screens.
     */
    private void logout(){
        AppUtils.putPreference(getActivity(), "AUTH_ID", "");
        AppUtils.putPreference(getActivity(), "MEMBER_ID", "");
        Intent loginIntent = new Intent(getActivity(), GuestActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        //Remove firebase push notification
        FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
        startActivity(loginIntent);
        getActivity().finish();
    }

    /**
     * Gives all six option fields the same grey hint color from the color resources.
     */
    private void applyThemeColors(){
        AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        changePasswordField.setHintTextColor(getResources().getColor(R.color.colorGrey));
        changeLanguageField.setHintTextColor(getResources().getColor(R.color.colorGrey));
        faqField.setHintTextColor(getResources().getColor(R.color.colorGrey));
        logoutField.setHintTextColor(getResources().getColor(R.color.colorGrey));
        notificationField.setHintTextColor(getResources().getColor(R.color.colorGrey));
        feedField.setHintTextColor(getResources().getColor(R.color.colorGrey));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        logoutLogo = (ImageView) rootView.findViewById(R.id.logoutLogo);
        logoutField = (EditText) rootView.findViewById(R.id.etLogout);
        changePasswordIcon = (ImageView) rootView.findViewById(R.id.ivChangepassword);
        changePasswordField = (EditText) rootView.findViewById(R.id.etChangepassword);
        changeLanguageIcon = (ImageView) rootView.findViewById(R.id.ivChangelanguage);
        changeLanguageField = (EditText) rootView.findViewById(R.id.etChangelanguage);
        notificationField = (EditText) rootView.findViewById(R.id.etNotification);
        feedField = (EditText) rootView.findViewById(R.id.etFeed);
        faqIcon = (ImageView) rootView.findViewById(R.id.ivFaq);
        faqField = (EditText) rootView.findViewById(R.id.etFaq);
        notificationSwitch = (Switch) rootView.findViewById(R.id.switchNotification);
        feedSwitch = (Switch) rootView.findViewById(R.id.switchFeed);
        versionText = (TextView) rootView.findViewById(R.id.tvVersion);

        // Reads this package's own entry from the package manager; its version name appears as
        // "Version <name>" at the bottom of the screen.
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName.toString();
        versionText.setText("Version " + version);

        applyThemeColors();

        // Each option is wired on both its icon and its text field, so tapping either one does the
        // same thing.
        logoutLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        logoutField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        changePasswordIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent changePasswordIntent = new Intent(getActivity(), ChangepasswordActivity.class);
                startActivity(changePasswordIntent);
            }
        });

        changePasswordField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent changePasswordIntent = new Intent(getActivity(), ChangepasswordActivity.class);
                startActivity(changePasswordIntent);
            }
        });

        changeLanguageIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent changeLanguageIntent = new Intent(getActivity(), ChangelanguageActivity.class);
                startActivity(changeLanguageIntent);
            }
        });

        changeLanguageField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent changeLanguageIntent = new Intent(getActivity(), ChangelanguageActivity.class);
                startActivity(changeLanguageIntent);
            }
        });

        faqIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent faqIntent = new Intent(getActivity(), FaqActivity.class);
                startActivity(faqIntent);
            }
        });

        faqField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent faqIntent = new Intent(getActivity(), FaqActivity.class);
                startActivity(faqIntent);
            }
        });

        //Get News Setting from pref file
        newsSetting = AppUtils.getPreference(getActivity(), "NEWS");
        // Only the exact string "1" turns the switch on; any other stored value leaves it off.
        if (newsSetting.equals("1"))
            feedSwitch.setChecked(true);
        else
            feedSwitch.setChecked(false);
        // Only records the choice in notificationFlag; this listener neither saves the choice nor
        // sends it anywhere.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    notificationFlag = "1";
                }
                else{
                    notificationFlag = "0";
                }
            }
        });

        // Attached after the switch was seeded above, so setting its initial state does not
        // subscribe, save or call the server; only a later change does.
        feedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    feedFlag = "1";
                    FirebaseMessaging.getInstance().subscribeToTopic("news");
                    // A new task is built for each change because an AsyncTask instance can be
                    // executed only once; feedFlag is already set, so doInBackground sends the new
                    // value.
                    feedSwitchTask = new FeedSwitchTask();
                    feedSwitchTask.execute();
                }
                else {
                    feedFlag = "0";
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
                    feedSwitchTask = new FeedSwitchTask();
                    feedSwitchTask.execute();
                }
                // Runs in both branches after the task starts, so the stored "NEWS" value always
                // matches the switch, for example "0" right after it is turned off.
                AppUtils.putPreference(getActivity(), "NEWS", feedFlag);
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MenuItem notificationItem;
        notificationItem = menu.findItem(R.id.action_notification);
        // The count badge appears only when newsSetting is "1" and unreadCount is positive; with
        // "1" and 3 unread it shows "3", while "0" with 3 unread still shows the empty icon.
        if (newsSetting.equals("1")) {
            if (unreadCount > 0) {
                // Replaces the item with a custom action view; taps then reach the badge icon's
                // own listener.
                MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_icon);
                View view = menu.findItem(R.id.action_notification).getActionView();
                badgeCountText = (TextView) view.findViewById(R.id.badge_notification_2);
                badgeCountText.setText(String.valueOf(unreadCount));
                badgeIcon = (ImageView) view.findViewById(R.id.badge_notification_1);
                badgeIcon.setOnClickListener(createNotificationClickListener());
            } else {
                MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_empty);
                View view = menu.findItem(R.id.action_notification).getActionView();
                badgeIcon = (ImageView) view.findViewById(R.id.badge_notification_1);
                badgeIcon.setOnClickListener(createNotificationClickListener());
            }
        }
        else {
            MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_empty);
            View view = menu.findItem(R.id.action_notification).getActionView();
            badgeIcon = (ImageView) view.findViewById(R.id.badge_notification_1);
            badgeIcon.setOnClickListener(createNotificationClickListener());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The notification item is consumed here without further action; navigation happens in the
        // badge icon's click listener.
        if (id == R.id.action_notification) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Sends the current feedFlag with the stored credentials through the "feedSwitch" SOAP call.
     * Success shows nothing. A transport error, a parse error, or a status other than "00" leaves
     * a message in errorMessage, which is shown once and then cleared.
     */
    private class FeedSwitchTask extends AsyncTask<Void, Void, Void>{
        // The application's context, so the call and its toast still work once the screen is left.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected Void doInBackground(Void... params){
            // Reads the credentials through the application context, so the request can still be
            // built after the fragment is detached.
            String authID = AppUtils.getPreference(context, "AUTH_ID");
            String memberId = AppUtils.getPreference(context, "MEMBER_ID");
            List<Pair<String, String>> request = new ArrayList<Pair<String, String>>();
            request.add(new Pair("auth_id", authID));
            request.add(new Pair("member_id", memberId));
            request.add(new Pair("feedswitch", feedFlag));
            SoapCall soapCall = new SoapCall("feedSwitch", request);
            if (soapCall.hasError)
                errorMessage = soapCall.errorMessage;
            else {
                String response = soapCall.response;
                try {
                    JSONObject jResult = new JSONObject(response);
                    // Any status other than "00" takes the server's "error" text; a missing
                    // "status" or "error" key makes getString throw, and the catch below then
                    // stores the exception message.
                    if (!jResult.getString("status").equals("00")){
                        errorMessage = jResult.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            // An empty errorMessage means the call succeeded, and nothing is shown.
            if (errorMessage.length() != 0){
                if (progressDialog != null  && progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                // Cleared so that a message is shown only once and the next run starts without an
                // error.
                errorMessage = "";
            }
        }
    }
}
