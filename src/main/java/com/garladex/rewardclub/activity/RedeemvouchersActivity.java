/*
 * Runs a member's voucher redemption in two server steps from one screen. On creation,
 * LoadFormTask fetches the member number and name with the stored AUTH_ID and MEMBER_ID
 * preferences and shows them. The save button sends the typed voucher count and value through
 * RedeemVouchersTask; if that succeeds, a merchant-code dialog opens, and its save button runs
 * InvalidateVouchersTask with the same vouchers and value plus the code. All three tasks signal
 * failure through the shared errorMessage field, filled on the background thread and checked on
 * the main thread in onPostExecute, where an empty string means success.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.FormColumn;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the form state that the three nested AsyncTask classes read and write, so the tasks carry
 * no inputs or results of their own beyond Void.
 */
public class RedeemvouchersActivity extends ToolbarActivity {

    private List<FormColumn> items = new ArrayList<FormColumn>();
    private Toolbar toolbar;
    private MyButton saveVouchersButton;
    MyButton saveButton;
    private EditText vouchersField, valueField;
    EditText codeField;
    private TextView memberNoView, nameView;
    private InvalidateVouchersTask invalidateTask;
    private RedeemVouchersTask redeemTask;
    private LoadFormTask loadTask;
    /**
     * Success flag shared by all three tasks: each result method branches on whether its length is
     * zero. The redeem and invalidate result methods reset it to empty after showing an error, so
     * a later attempt is not judged by an old failure.
     */
    private String errorMessage = "";
    /**
     * vouchers and value are captured from the main form when save is clicked, and both the redeem
     * and invalidate requests send them; merchantCode comes from the invalidate dialog.
     */
    private String vouchers,value,merchantCode;
    private String memberId, memberName;
    /**
     * Shared by LoadFormTask's result method and InvalidateVouchersTask, which creates a new one
     * in onPreExecute and dismisses it when its result arrives.
     */
    private SpotsDialog progressDialog;
    private String successMessage;
    private String invalidationCode, dialogMessage;
    ImageView closeButton;


    /**
     * Paints the toolbar with the THEME2 color and the TEXT1 title color, then installs it as the
     * action bar; the up arrow closes the screen.
     */
    private void setupToolbar(){
        AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColorPrimary = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(secondaryColor);
        toolbar.setTitleTextColor(textColorPrimary);
        toolbar.setTitle(R.string.redeemvouchers);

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

    /**
     * Builds the merchant-code dialog each time it is called. It is not cancelable, so back
     * presses and outside touches leave it open and only the close icon dismisses it. On a
     * successful invalidation it is not dismissed directly; the screen finishes after the result
     * dialog instead.
     */
    private void showInvalidateDialog(){

        View v = getLayoutInflater().inflate(R.layout.invalidate_dialog, null, false);

        closeButton = (ImageView)v.findViewById(R.id.close);
        saveButton = (MyButton) v.findViewById(R.id.btnSave);
        codeField = (EditText)v.findViewById(R.id.etCode);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(v);
        builder.setCancelable(false);
        final android.support.v7.app.AlertDialog dialog = builder.create();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only entry such as "   " count as blank, so it gets
                // the field error and no request is sent.
                merchantCode = codeField.getText().toString().trim();

                if (merchantCode.length() == 0){
                    codeField.setError(getString(R.string.merchant_code_blank_error));
                }

                else {
                    // A new task is created on every click because an AsyncTask instance can be
                    // executed only once.
                    invalidateTask = new InvalidateVouchersTask();
                    invalidateTask.execute();
                }

            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeemvouchers);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        vouchersField = (EditText)findViewById(R.id.etVouchers);
        valueField = (EditText)findViewById(R.id.etValue);
        saveVouchersButton = (MyButton) findViewById(R.id.btnSaveVouchers);
        memberNoView = (TextView) findViewById(R.id.tvMemberno);
        nameView = (TextView) findViewById(R.id.tvName);
        // The load runs on a background thread while the rest of onCreate goes on wiring the
        // views.
        loadTask = new LoadFormTask();
        loadTask.execute();

        setupToolbar();

        // execute marks the task RUNNING before it returns, and its onPostExecute cannot run until
        // onCreate hands back the main thread, so the spinner is shown here and is later dismissed
        // by showLoadResult.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog = new SpotsDialog(this);
            progressDialog.show();
        }

        saveVouchersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the merchant code, neither field is trimmed, so a voucher entry of only
                // spaces still counts as filled.
                vouchers = vouchersField.getText().toString();
                value = valueField.getText().toString();
                // The value check only runs when vouchers is empty: "" and "" give both toasts,
                // while "2" and "" skip validation and send the redeem request with an empty
                // value.
                if (vouchers.length() == 0) {
                    Toast toast =
                            Toast.makeText(RedeemvouchersActivity.this, R.string.empty_vouchers, Toast.LENGTH_LONG);
                    toast.show();
                    if (value.length() == 0) {
                        Toast toast2 =
                                Toast.makeText(RedeemvouchersActivity.this, R.string.empty_value, Toast.LENGTH_LONG);
                        toast2.show();
                    }
                } else {
                    // A fresh task per click, since a finished AsyncTask cannot be executed again.
                    redeemTask = new RedeemvouchersActivity.RedeemVouchersTask();
                    redeemTask.execute();
                }

            }
        });


    }

    /**
     * Fetches the member details shown at the top of the form; doInBackground and onPostExecute
     * only delegate to the two named methods below.
     */
    private class LoadFormTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends the getTestimoniForm call with auth_id and member_id. It stores memberid and
         * namamember on a status of "00", stores the server's "error" text on any other status,
         * and stores the transport error if the call itself failed.
         */
        protected Void loadForm(Void... param) {

            String memberId2 = AppUtils.getPreference(RedeemvouchersActivity.this, "MEMBER_ID");
            String authToken = AppUtils.getPreference(RedeemvouchersActivity.this, "AUTH_ID");
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("auth_id", authToken));
            params.add(new Pair<String, String>("member_id", memberId2));
            SoapCall soapCall = new SoapCall("getTestimoniForm", params);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String result = soapCall.response;
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    // "00" marks a successful response
                    if (status.equals("00")) {
                        // Written on the background thread and read in showLoadResult; AsyncTask
                        // makes writes in doInBackground visible in onPostExecute.
                        memberId = json.getString("memberid");
                        memberName = json.getString("namamember");

                    } else {
                        errorMessage = json.getString("error");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * On success fills the two labels; on failure it shows a fixed generate_failed message
         * rather than the server text, offering a retry or closing the screen.
         */
        protected void showLoadResult(Void result) {
            super.onPostExecute(result);
            if (errorMessage.length() == 0) {
                memberNoView.setText(memberId);
                nameView.setText(memberName);
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String errorText = getResources().getString(R.string.generate_failed);
                AlertDialog.Builder builder = new AlertDialog.Builder(RedeemvouchersActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(errorText);
                // Retrying starts a new instance of this activity and finishes the current one, so
                // onCreate and the whole load run again.
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent i = new Intent(RedeemvouchersActivity.this, RedeemvouchersActivity.class);
                        startActivity(i);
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
            }
        }

        @Override
        protected Void doInBackground (Void... voids){

            return loadForm(voids);
        }

        protected void onPostExecute (Void result){
            showLoadResult(result);
        }
    }

    /**
     * Keeps its own non-cancelable spinner, separate from the shared progressDialog, for the
     * length of the redeem request.
     */
    private class RedeemVouchersTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new SpotsDialog(RedeemvouchersActivity.this);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Sends redeemVouchers with auth_id, member_id and the vouchers and value captured at
         * click time; both the success and failure branches read the response's "message" key.
         */
        protected Void redeemVouchers(Void... params) {

            String memberId = AppUtils.getPreference(RedeemvouchersActivity.this, "MEMBER_ID");
            String authToken = AppUtils.getPreference(RedeemvouchersActivity.this, "AUTH_ID");
            List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
            requestParams.add(new Pair<String, String>("auth_id", authToken));
            requestParams.add(new Pair<String, String>("member_id", memberId));
            requestParams.add(new Pair<String, String>("vouchers", vouchers));
            requestParams.add(new Pair<String, String>("value", value));

            SoapCall soapCall = new SoapCall("redeemVouchers", requestParams);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String result = soapCall.response;
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if (status.equals("00")) {
                        successMessage = json.getString("message");
                    } else {
                        errorMessage = json.getString("message");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }


        /**
         * Success opens the merchant-code dialog for the second step; failure shows the error text
         * as a short toast and clears it.
         */
        protected void showRedeemResult(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (errorMessage.length() == 0) {
                showInvalidateDialog();
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(RedeemvouchersActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                // Clearing here lets the next click start from a success state, because only
                // failures ever write this field.
                errorMessage = "";
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            return redeemVouchers(param);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showRedeemResult(aVoid);
        }
    }

    /**
     * Second step of the redemption, started from the merchant-code dialog; its result decides
     * whether the screen returns to MemberActivity.
     */
    private class InvalidateVouchersTask extends AsyncTask<Void,Void,Void>{
        /**
         * Sends invalidate_outside with the same auth and member values, the vouchers and value
         * from the redeem step, and the trimmed merchant code; on status "00" it keeps the
         * kodeinvalidasi value for display.
         */
        protected Void invalidateVouchers(Void... params) {
            String memberId = AppUtils.getPreference(RedeemvouchersActivity.this, "MEMBER_ID");
            String authToken = AppUtils.getPreference(RedeemvouchersActivity.this, "AUTH_ID");
            List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
            requestParams.add(new Pair<String, String>("auth_id", authToken));
            requestParams.add(new Pair<String, String>("member_id", memberId));
            requestParams.add(new Pair<String, String>("vouchers", vouchers));
            requestParams.add(new Pair<String, String>("merchantcode", merchantCode));
            requestParams.add(new Pair<String, String>("value",value));

            SoapCall soapCall = new SoapCall("invalidate_outside", requestParams);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String result = soapCall.response;

                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if (status.equals("00")) {
                        invalidationCode = json.getString("kodeinvalidasi");
                    } else {
                        errorMessage = json.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * On success shows a saved toast and a dialog with the returned code; on failure maps the
         * server message to a localized explanation and leaves the merchant-code dialog open for
         * another try.
         */
        protected void showInvalidateResult(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (errorMessage.length() == 0) {
                Toast toast =
                        Toast.makeText(RedeemvouchersActivity.this, R.string.saved, Toast.LENGTH_SHORT);
                toast.show();

                // For example, a returned code of ABC12 is shown as the invalidate_code label
                // followed by " : ABC12".
                dialogMessage = getApplicationContext().getString(R.string.invalidate_code) + " : " + invalidationCode;

                AlertDialog.Builder builder = new AlertDialog.Builder(RedeemvouchersActivity.this);
                builder.setTitle(R.string.invalidatesuccess);
                builder.setMessage(dialogMessage);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The dismiss listener fires however the result dialog closes, including the OK
                // button above, so every path from this dialog opens MemberActivity with
                // from=discount and finishes this screen.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent i = new Intent(getApplicationContext(), MemberActivity.class)
                                .putExtra("from", "discount");

                        startActivity(i);
                        finish();
                    }
                });
                builder.show();

            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String errorText;
                // Only the exact server strings "user_null" and "Unauthorized" get specific
                // messages; any other text, including transport or parse errors, falls back to
                // invalidate_failed_message.
                if (errorMessage.equals("user_null")) {
                    errorText = getResources().getString(R.string.merchant_unknown);
                } else if (errorMessage.equals("Unauthorized")) {
                    errorText = getResources().getString(R.string.merchant_unauthorized);
                } else {
                    errorText = getResources().getString(R.string.invalidate_failed_message);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(RedeemvouchersActivity.this);
                builder.setTitle(R.string.invalidate_failed_title);
                builder.setMessage(errorText);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the rejected code so the user can type a new one into the
                        // still-open merchant dialog.
                        codeField.setText("");
                        dialog.dismiss();
                    }
                });
                    builder.show();
                    // Reset after the alert is shown, so that a retry starts from a success state.
                    errorMessage = "";
                }
            }

        @Override
        protected Void doInBackground(Void... params) {

            return invalidateVouchers(params);
        }

        @Override

        protected void onPostExecute(Void result){
            showInvalidateResult(result);
        }

        /**
         * Runs on the main thread before the request, replacing whatever dialog progressDialog
         * held before with a new non-cancelable spinner.
         */
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new SpotsDialog(RedeemvouchersActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }


}
