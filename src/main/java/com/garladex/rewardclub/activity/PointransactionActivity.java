/*
 * Shows a member's point summary: total transaction, total point, total redeem and point left,
 * each with a title label. onCreate binds the views, styles the toolbar and labels, and starts
 * TransactionLoadTask. On a background thread the task shows a blocking progress dialog, sends a
 * getHomeObjects SOAP call with the stored AUTH_ID and MEMBER_ID, and parses the JSON reply into
 * the activity's number and title fields. onPostExecute then either shows those values through
 * showValues or, if errorMessage was set, opens an error dialog with retry and close buttons.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PointransactionActivity extends ToolbarActivity {
    private Toolbar toolbar;
    TextView titleTotalTransactionView;
    TextView titleTotalPointView;
    TextView titleTotalRedeemView;
    TextView titlePointLeftView;
    NumberFormat numberFormat;
    LinearLayout layoutRow1;
    LinearLayout layoutRow2;
    LinearLayout layoutRow3;
    LinearLayout layoutRow4;

    private TransactionLoadTask transactionTask;

    /**
     * Null until the load task meets a failure; any non-empty value sends onPostExecute to the
     * error dialog instead of showValues.
     */
    String errorMessage;

    String titleTotalTransaction;
    String titleTotalPoint;
    String titleTotalRedeem;
    String titlePointLeft;

    /**
     * doInBackground writes these and showValues reads them on the main thread; AsyncTask runs the
     * background work before onPostExecute, so the values are in place when shown after a success.
     */
    Double totalTransaction;
    Double totalPoint;
    Double totalRedeem;
    Double pointLeft;

    TextView totalTransactionView;
    TextView totalPointView;
    TextView totalRedeemView;
    TextView pointLeftView;

    private void setupToolbar() {
        int primaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textColor2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        // Every label and value uses the fixed grey resource color, whatever the theme colors read
        // above are.
        titleTotalTransactionView.setTextColor(getResources().getColor(R.color.colorGrey ));
        titleTotalPointView.setTextColor(getResources().getColor(R.color.colorGrey ));
        titleTotalRedeemView.setTextColor(getResources().getColor(R.color.colorGrey ));
        titlePointLeftView.setTextColor(getResources().getColor(R.color.colorGrey ));
        totalTransactionView.setTextColor(getResources().getColor(R.color.colorGrey ));
        totalPointView.setTextColor(getResources().getColor(R.color.colorGrey ));
        totalRedeemView.setTextColor(getResources().getColor(R.color.colorGrey ));
        pointLeftView.setTextColor(getResources().getColor(R.color.colorGrey ));

        toolbar.setBackgroundColor(secondaryColor);
        toolbar.setTitleTextColor(textColor);
        toolbar.setTitle(R.string.point_check);
        setSupportActionBar(toolbar);

        // Shows the up arrow, and the listener below makes a tap on it finish the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showValues() {
        // The pattern groups digits by three and always shows two decimals: 1234567.5 becomes
        // 1,234,567.50 and 0 becomes 0.00. The separators follow the default locale, so an
        // Indonesian locale shows 1.234.567,50.
        numberFormat = new DecimalFormat("#,###,##0.00");
        String strTotalTransaction = numberFormat.format(totalTransaction);
        String strTotalPoint = numberFormat.format(totalPoint);
        String strTotalRedeem = numberFormat.format(totalRedeem);
        String strPointLeft = numberFormat.format(pointLeft);

        totalTransactionView.setText(strTotalTransaction);
        totalPointView.setText(strTotalPoint);
        totalRedeemView.setText(strTotalRedeem);
        pointLeftView.setText(strPointLeft);

        // Titles from the server are only shown for the Indonesian language
        if (AppUtils.getLanguage(this) == AppUtils.Language.INDONESIA ) {
            titleTotalTransactionView.setText(titleTotalTransaction);
            titleTotalRedeemView.setText(titleTotalRedeem);
            titleTotalPointView.setText(titleTotalPoint);
            titlePointLeftView.setText(titlePointLeft);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pointransaction);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTotalTransactionView = (TextView) findViewById(R.id.tvTitleTotalTransaction);
        totalTransactionView = (TextView) findViewById(R.id.tvTotalTransaction);
        titleTotalPointView = (TextView) findViewById(R.id.tvTitleTotalPoint);
        totalPointView = (TextView) findViewById(R.id.tvTotalPoint);
        titleTotalRedeemView = (TextView) findViewById(R.id.tvTitleTotalRedeem);
        totalRedeemView = (TextView) findViewById(R.id.tvTotalRedeem);
        titlePointLeftView = (TextView) findViewById(R.id.tvTitlePointLeft);
        pointLeftView = (TextView) findViewById(R.id.tvPointLeft);
        layoutRow1 = (LinearLayout) findViewById(R.id.linearLayout1);
        layoutRow2 = (LinearLayout) findViewById(R.id.linearLayout2);
        layoutRow3 = (LinearLayout) findViewById(R.id.linearLayout3);
        layoutRow4 = (LinearLayout) findViewById(R.id.linearLayout4);

        setupToolbar();

        transactionTask = new TransactionLoadTask();
        transactionTask.execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Runs the load off the main thread; the activity fields it sets are the only way its results
     * reach onPostExecute.
     */
    private class TransactionLoadTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new SpotsDialog(PointransactionActivity.this);
            // Not cancelable, so the user cannot dismiss the spinner while the request runs;
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String authId = AppUtils.getPreference(PointransactionActivity.this, "AUTH_ID");
            String member_id = AppUtils.getPreference(PointransactionActivity.this, "MEMBER_ID");

            List<Pair<String, String>> requests = new ArrayList<>();
            requests.add(new Pair<>("auth_id", authId));
            requests.add(new Pair<>("member_id", member_id));

            // The outcome is read from the object's fields right after construction: hasError with
            // errorMessage on failure, response otherwise.
            SoapCall soapCall = new SoapCall("getHomeObjects", requests);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String response = soapCall.response;
                try {
                    JSONObject json = new JSONObject(response);

                    String status = json.getString("status");
                    // Status "00" is the success case; any other status carries its message under
                    // the "error" key.
                    if (status.equals("00")) {
                        JSONObject data = json.getJSONObject("data");

                        // getDouble throws if a key is missing or not numeric, and the catch below
                        // handles that.
                        totalTransaction = data.getDouble("totalTransaction");
                        totalPoint = data.getDouble("totalPoint");
                        totalRedeem = data.getDouble("totalRedeem");
                        pointLeft = data.getDouble("pointLeft");
                        titleTotalTransaction = data.getString("titleTotalTransaction");
                        titleTotalRedeem = data.getString("titleTotalRedeem");
                        titleTotalPoint = data.getString("titleTotalPoint");
                        // The server key titlePoint is stored as the point-left title.
                        titlePointLeft = data.getString("titlePoint");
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

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // Null or empty error text means the load succeeded.
            if (errorMessage == null || errorMessage.length() == 0) {
                showValues();
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PointransactionActivity.this);
            builder.setTitle(R.string.error);
            builder.setMessage(errorMessage);
            // Retry starts a new instance of this activity, which runs its own load from onCreate,
            // and finishes this one so the failed screen does not stay on the back stack.
            builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(PointransactionActivity.this, PointransactionActivity.class);
                    startActivity(intent);

                    finish();
                }
            });
            // Close finishes the activity without retrying.
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    finish();
                }
            });
            builder.show();
        }
    }
}
