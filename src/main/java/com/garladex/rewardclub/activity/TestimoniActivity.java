/*
 * Shows a testimonial form for the logged-in member. On creation a background task fetches the
 * member number and name through a SOAP call named getTestimoniForm and fills two text views; the
 * save button then copies the title and message inputs, and a second task sends them together with
 * the fetched name through saveTestimoni. Both tasks report failure through the shared
 * errorMessage field, where an empty string means success; each onPostExecute reads it on the main
 * thread and resets it to empty after showing an error. A load failure offers to restart the
 * screen or close it, while a successful save opens MemberActivity and closes this screen.
 */
package com.garladex.rewardclub.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.AppUtils.ColorTheme;
import com.garladex.rewardclub.components.FormColumn;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TestimoniActivity extends ToolbarActivity{
    private Toolbar toolbar;
    private LoadTestimoniFormTask loadFormTask;
    private SaveTestimoniTask saveTask;
    private SpotsDialog loadingDialog;

    private EditText titleInput;
    private EditText messageInput;
    private MyButton saveButton;
    private TextView nameText;
    private TextView memberNoText;

    /**
     * Empty means no error. Background tasks write it, and their onPostExecute resets it after
     * reporting a failure, so the next task starts with an empty value.
     */
    private String errorMessage = "";
    private List<FormColumn> items = new ArrayList<>();
    /**
     * Filled from the getTestimoniForm response rather than from preferences, then shown in
     * memberNoText.
     */
    private String memberId;
    /**
     * Set only by a successful load and sent back as "nama" when saving, so it is meaningful only
     * after the load task has succeeded.
     */
    private String memberName;
    private String testimoniTitle;
    private String testimoniMessage;

    private void initToolbar(){
        AppUtils.getThemeColor(ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(ColorTheme.TEXT1);
        int theme2 = AppUtils.getThemeColor(ColorTheme.THEME2);
        AppUtils.getThemeColor(ColorTheme.TEXT2);

        toolbar.setBackgroundColor(theme2);
        toolbar.setTitleTextColor(text1);
        toolbar.setTitle(R.string.testimoni);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        setContentView(R.layout.activity_testimoni);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleInput = (EditText) findViewById(R.id.etTitletestimoni);
        messageInput = (EditText) findViewById(R.id.etMessagetestimoni);
        saveButton = (MyButton) findViewById(R.id.btnSaveTestimoni);

        memberNoText = (TextView) findViewById(R.id.tvMemberno);
        nameText = (TextView) findViewById(R.id.tvName);

        // The load starts before the toolbar is set up; its result is delivered on the main thread
        // only after onCreate returns.
        loadFormTask = new LoadTestimoniFormTask();
        loadFormTask.execute();

        initToolbar();

        // execute() has already set the status to RUNNING, and onPostExecute cannot run before
        // onCreate returns, so the spinner is shown in the normal case and onPostExecute dismisses
        // it.
        if(loadFormTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadingDialog = new SpotsDialog(this);
            loadingDialog.show();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are copied into fields here because doInBackground runs off the main
                // thread and reads these fields instead of the views.
                testimoniTitle = titleInput.getText().toString();
                testimoniMessage = messageInput.getText().toString();

                saveTask = new SaveTestimoniTask();
                saveTask.execute();
            }
        });
    }

    private class LoadTestimoniFormTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // This local shadows the memberId field: the request uses the stored preference value,
            // while the response value is written to the field below through
            // TestimoniActivity.this.
            String memberId = AppUtils.getPreference(TestimoniActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(TestimoniActivity.this, "AUTH_ID");

            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("auth_id", authId));
            parameters.add(new Pair<>("member_id", memberId));

            SoapCall call = new SoapCall("getTestimoniForm", parameters);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String soap = call.response;
                try {
                    JSONObject content = new JSONObject(soap);
                    String status = content.getString("status");
                    // "00" is the only success status; any other status carries its text in the
                    // "error" key.
                    if (status.equals("00")) {
                        TestimoniActivity.this.memberId = content.getString("memberid");
                        memberName = content.getString("namamember");
                    } else {
                        errorMessage = content.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed response or a missing key lands here, and the exception message
                    // becomes the error, so onPostExecute takes the failure branch.
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(errorMessage.length()==0){
                memberNoText.setText(memberId);
                nameText.setText(memberName);

                if(loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } else {
                if(loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                // This local shadows the field, so the dialog shows a fixed failure text and not
                // the server or exception message.
                String errorMessage = getResources().getString(R.string.generate_failed);

                AlertDialog.Builder builder = new AlertDialog.Builder(TestimoniActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(errorMessage);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Restart this screen to retry loading the form
                        Intent myIntent = new Intent(TestimoniActivity.this, TestimoniActivity.class);
                        // A fresh instance is started before this one finishes, so the retry
                        // reruns onCreate and the load task with a single copy of the screen.
                        TestimoniActivity.this.startActivity(myIntent);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
                // Cleared only on this branch, because the success branch already leaves it empty.
                TestimoniActivity.this.errorMessage = "";
            }
        }
    }
    private class SaveTestimoniTask extends AsyncTask<Void, Void, Void>{
        /**
         * Created in onPreExecute as non-cancelable, so the user cannot dismiss it while the save
         * request runs.
         */
        SpotsDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            String memberId = AppUtils.getPreference(TestimoniActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(TestimoniActivity.this, "AUTH_ID");

            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("auth_id", authId));
            parameters.add(new Pair<>("member_id", memberId));
            parameters.add(new Pair<>("nama", memberName));
            parameters.add(new Pair<>("title", testimoniTitle));
            parameters.add(new Pair<>("message", testimoniMessage));

            SoapCall call = new SoapCall("saveTestimoni", parameters);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String soap = call.response;
                try {
                    JSONObject content = new JSONObject(soap);
                    String status = content.getString("status");
                    // Any status other than "00" is a failure; a successful save needs no other
                    // fields from the response.
                    if (!status.equals("00")) {
                        errorMessage = content.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            progressDialog.dismiss();
            if(errorMessage.length()==0){
                Toast.makeText(TestimoniActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                // MemberActivity receives a "from" extra of "testimoni", and this screen is
                // finished so it does not remain behind it.
                intent.putExtra("from", "testimoni");
                startActivity(intent);
                finish();
            } else {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // A save failure shows the raw server or exception text and keeps the screen open
                // with the inputs intact, so pressing save again resends them.
                Toast.makeText(TestimoniActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                errorMessage = "";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(TestimoniActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
