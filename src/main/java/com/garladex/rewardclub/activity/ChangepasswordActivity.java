/*
 * Lets a logged-in member change their password. Three password fields, each with an eye icon that
 * switches between masked and plain text, are checked when Save is tapped. Only if every check
 * passes does a background task send the old and new password, with the stored member and auth
 * ids, to the changePassword SOAP operation. On success the returned authentication id replaces
 * the stored AUTH_ID preference and the screen moves to MemberActivity; on failure a toast is
 * shown and the form stays filled. The click handler and the task share oldPassword, newPassword
 * and errorMessage, so the handler sets them before calling execute.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.ToolbarActivity;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangepasswordActivity extends ToolbarActivity {

    /**
     * Assigned in onCreate before configureToolbar runs, since that method uses it straight away.
     */
    private Toolbar toolbar;

    EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    String oldPassword, newPassword, newAuthId;
    ImageView eyeOldIcon, eyeNewIcon, eyeConfirmIcon;
    MyButton saveButton;
    ChangePasswordTask changeTask;
    String errorMessage = "";

    /**
     * Every call builds its own listener with its own toggleState, so the three fields toggle
     * independently. State 0 means masked and 1 means shown. Each tap changes the transformation
     * and the tint together, so the icon colour always matches what the field displays.
     */
    private void bindPasswordToggle(final ImageView icon, final EditText editText) {
        icon.setClickable(true);
        icon.setColorFilter(Color.parseColor("#a5a5a5"));
        icon.setOnClickListener(new View.OnClickListener() {
            // Starts at 0, so the listener treats the field as masked before the first tap.
            int toggleState = 0;
            @Override
            public void onClick(View view) {
                if (toggleState == 0) {
                    int color = Color.parseColor("#4286f4");
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    icon.setColorFilter(color);
                    toggleState = 1;
                } else if (toggleState == 1) {
                    int color = Color.parseColor("#a5a5a5");
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    icon.setColorFilter(color);
                    toggleState = 0;
                }

            }

        });
    }

    private void configureToolbar() {

        int theme1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(theme2);
        toolbar.setTitleTextColor(text1);
        toolbar.setTitle(R.string.changepassword);
        // setSupportActionBar must come first so that the getSupportActionBar calls below act on
        // this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The up arrow only finishes this screen and returns to whatever screen is underneath.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        // Must be found before configureToolbar, which writes to the toolbar.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        configureToolbar();

        oldPasswordEdit = (EditText)findViewById(R.id.etOldpassword);
        newPasswordEdit = (EditText)findViewById(R.id.etNewpassword);
        confirmPasswordEdit = (EditText)findViewById(R.id.etConfirmpassword);
        eyeOldIcon = (ImageView)findViewById(R.id.eyeOld);
        eyeNewIcon = (ImageView)findViewById(R.id.eyeNew);
        eyeConfirmIcon = (ImageView)findViewById(R.id.eyeConfirm);

        bindPasswordToggle(eyeOldIcon, oldPasswordEdit);
        bindPasswordToggle(eyeNewIcon, newPasswordEdit);
        bindPasswordToggle(eyeConfirmIcon, confirmPasswordEdit);

        saveButton = (MyButton)findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every check runs even after an earlier one fails, so all bad fields show their
                // errors at once. For example, a blank old password plus a mismatched confirmation
                // gives two errors, and no task starts.
                boolean valid = true;
                oldPassword = oldPasswordEdit.getText().toString();
                newPassword = newPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                // Text made only of spaces counts as blank, but the untrimmed text is what gets
                // sent.
                if (oldPassword.trim().length() == 0) {
                    oldPasswordEdit.setError(getString(R.string.oldpassword_blank));
                    valid = false;
                }
                if (newPassword.trim().length() == 0) {
                    newPasswordEdit.setError(getString(R.string.newpassword_blank));
                    valid = false;
                }
                // The comparison is exact with no trim, so "abc" and "abc " do not match.
                if (!confirmPassword.equals(newPassword)) {
                    confirmPasswordEdit.setError(getResources().getString(R.string.invalid_confirm_password));
                    valid = false;
                }

                // If both this check and the blank check fail, this later setError replaces the
                // blank message on the same field.
                if(!AppUtils.isStrongPassword(newPassword)) {

                    newPasswordEdit.setError(getResources().getString(R.string.invalid_password));
                    valid = false;
                }

                if (valid) {
                    // clear the error of an earlier attempt
                    errorMessage = "";
                    // A new task is made on each tap because an AsyncTask instance can be executed
                    // only once.
                    changeTask = new ChangePasswordTask();
                    changeTask.execute();
                }

            }
        });

    }

    /**
     * onPreExecute shows a dialog on the UI thread. doInBackground runs submitChange on a worker
     * thread, and onPostExecute runs showResult back on the UI thread. Results go into the
     * activity's errorMessage and newAuthId fields instead of a return value, which is why the
     * result type is Void.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Integer, Void> {

        SpotsDialog progressDialog;

        protected Void submitChange(Void... params) {

            // The ids are read from preferences at send time, on the worker thread.
            String member_id = AppUtils.getPreference(ChangepasswordActivity.this,  "MEMBER_ID");
            String auth_id = AppUtils.getPreference(ChangepasswordActivity.this, "AUTH_ID");

            // The list keeps insertion order and keeps repeated keys, so member_id appears both
            // before and after the password pairs.
            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(new Pair<String, String>("auth_id", auth_id));
            parameters.add(new Pair<String, String>("member_id", member_id));
            parameters.add(new Pair<String, String>("oldpassword", oldPassword));
            parameters.add(new Pair<String, String>("newpassword", newPassword));
            parameters.add(new Pair<String, String>("member_id", member_id));

            // hasError, errorMessage and response are read from the call right after it is
            // constructed.
            SoapCall call = new SoapCall("changePassword", parameters);
            // A transport error takes the call's own message. Otherwise errorMessage stays empty,
            // as the click handler left it, unless the reply sets it.
            if (call.hasError)
                errorMessage = call.errorMessage;
            else {
                String response = call.response;

                try {
                    JSONObject resultObj = new JSONObject(response);
                    String status = resultObj.getString("status");
                    // Status "00" is treated as success. The new authenticationID is stored under
                    // AUTH_ID so later calls use it. If that key is missing, getString throws
                    // before putPreference runs, so the old AUTH_ID is kept.
                    if (status.equals("00")) {
                        newAuthId = resultObj.getString("authenticationID");
                        AppUtils.putPreference(ChangepasswordActivity.this, "AUTH_ID", newAuthId);
                    }
                    else errorMessage = resultObj.getString("error");

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, such as a body that is not JSON or a missing status or error
                    // key, ends up as errorMessage.
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }


        /**
         * An empty errorMessage is the only signal of success here.
         */
        protected void showResult(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();

            if (errorMessage.length() == 0) {

                Toast.makeText(ChangepasswordActivity.this, R.string.savedpassword, Toast.LENGTH_SHORT).show();
                // The intent is tagged with "from" = "changepassword". finish removes this form,
                // so going back from MemberActivity does not return to it.
                Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                intent.putExtra("from", "changepassword");
                startActivity(intent);
                finish();

            }
            else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Shows a fixed failure message instead of errorMessage, and leaves the fields
                // filled so the user can try again.
                Toast.makeText(ChangepasswordActivity.this, R.string.saved_failed, Toast.LENGTH_SHORT).show();

            }
        }

        /**
         * The dialog cannot be cancelled, so it stays up until showResult dismisses it through
         * this field.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = new SpotsDialog(ChangepasswordActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return submitChange(voids);
        }

    }
}
