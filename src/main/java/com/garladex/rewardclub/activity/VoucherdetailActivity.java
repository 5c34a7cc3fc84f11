/*
 * Shows one voucher and lets the member redeem it. onCreate reads the category and voucher-code
 * extras, loads the image with Picasso and starts DetailTask. DetailTask asks the
 * "getVoucherdetail" SOAP operation for the product name, reward and HTML description, fills the
 * views and logs a "view_item" analytics event. The redeem button asks for confirmation and then
 * runs RedeemTask against "redeemMerchant", which logs "ecommerce_purchase" on success. Both tasks
 * report failure through the shared errorMessage field, where empty means success, and both clear
 * it once a failure has been shown.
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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VoucherdetailActivity extends ToolbarActivity {
    private Toolbar toolbar;
    /**
     * Passed back to the voucher list on each exit so that it reopens on the same category.
     */
    String categoryId, categoryName;
    ImageView voucherImage;
    TextView productView, rewardView;
    WebView descriptionView;
    LinearLayout contentLayout;
    /**
     * voucherCode is sent as "kodebarang" to both operations and logged with analytics. imageUrl
     * is loaded by Picasso and passed on when the screen restarts itself.
     */
    String voucherCode, imageUrl;
    MyButton redeemButton;
    private DetailTask detailTask;
    private RedeemTask redeemTask;
    /**
     * Used only by RedeemTask. DetailTask declares its own field with this name, which hides this
     * one inside that class.
     */
    private SpotsDialog progressDialog;
    private AlertDialog.Builder redeemDialogBuilder;
    /**
     * Shared by both tasks: written on their background threads and read in their onPostExecute.
     * Empty means the last call succeeded.
     */
    private String errorMessage = "";
    com.google.firebase.analytics.FirebaseAnalytics analytics;
    /**
     * formattedReward, description and productName are filled by loadVoucherDetail and shown by
     * showVoucherDetail. productName is also logged by a successful redeem and stays null until a
     * detail load succeeds.
     */
    String formattedReward;
    NumberFormat numberFormat;
    String description, productName;

    /**
     * Gives the toolbar a THEME2 background and TEXT1 title. Its up arrow explicitly starts the
     * voucher list for the stored category rather than relying on the back stack.
     */
    private void setupToolbar() {
        int theme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        toolbar.setBackgroundColor(theme2Color);
        toolbar.setTitleTextColor(text1Color);
        toolbar.setTitle(R.string.voucherdetail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getApplicationContext(), VoucherlistActivity.class);
                mainIntent.putExtra("categoryid", categoryId);
                mainIntent.putExtra("categoryname", categoryName);
                startActivity(mainIntent);
                finish();
            }
        });
    }

    /**
     * Gives the content area the same THEME2 background the toolbar uses.
     */
    private void setupContentColor()
    {
        int theme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        contentLayout.setBackgroundColor(theme2Color);
    }

    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(getApplicationContext(), VoucherlistActivity.class);
        mainIntent.putExtra("categoryid", categoryId);
        mainIntent.putExtra("categoryname", categoryName);
        startActivity(mainIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucherdetail);
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        voucherImage = findViewById(R.id.voucher_image);
        productView = findViewById(R.id.product);
        rewardView = findViewById(R.id.reward);
        descriptionView = findViewById(R.id.tvDescription);
        contentLayout = findViewById(R.id.line1);
        redeemButton = findViewById(R.id.btnRedeem);
        // Expected extras are categoryid, categoryname, code and strimage. The same four are
        // passed on when the error dialog's try-again button restarts this screen.
        Intent intent = getIntent();
        categoryId = intent.getStringExtra("categoryid");
        voucherCode = intent.getStringExtra("code");
        imageUrl = intent.getStringExtra("strimage");
        categoryName = intent.getStringExtra("categoryname");
        // The image loads separately from DetailTask, so it can appear before the text details, or
        // without them.
        Picasso.with(getApplicationContext()).load(imageUrl).into(voucherImage);
        detailTask = new DetailTask();
        detailTask.execute();
        setupContentColor();

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redeeming needs an explicit confirmation: only Yes starts RedeemTask, and No
                // just cancels the dialog. A new builder is made on each tap.
                redeemDialogBuilder = new AlertDialog.Builder(VoucherdetailActivity.this);
                redeemDialogBuilder.setTitle("Confirmation");
                redeemDialogBuilder.setMessage(R.string.areyousure).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        redeemTask = new RedeemTask();
                        redeemTask.execute();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = redeemDialogBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Redeems the voucher off the main thread behind the activity-level progress dialog.
     * redeemVoucher makes the call, and showRedeemResult handles the outcome on the main thread.
     */
    private class RedeemTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(VoucherdetailActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Void result = redeemVoucher(voids);
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            showRedeemResult(result);
        }

        /**
         * Sends auth_id, member_id and kodebarang to redeemMerchant. Unlike the detail call it
         * reads nothing on success. On a status other than "00" it takes the reason from the
         * "message" key rather than "error". Transport errors and JSON exceptions also end up in
         * errorMessage.
         */
        protected Void redeemVoucher(Void... voids) {
            String member_id = AppUtils.getPreference(VoucherdetailActivity.this, "MEMBER_ID");
            String auth_id = AppUtils.getPreference(VoucherdetailActivity.this, "AUTH_ID");
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            Pair<String, String> pair = new Pair<String, String>("auth_id", auth_id);
            params.add(pair);
            pair = new Pair<String, String>("member_id", member_id);
            params.add(pair);
            pair = new Pair<String, String>("kodebarang", voucherCode);
            params.add(pair);
            SoapCall soapCall = new SoapCall("redeemMerchant", params);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String soapResponse = soapCall.response;
                try {
                    JSONObject rootJSONObject = new JSONObject(soapResponse);
                    String statusCode = rootJSONObject.getString("status");
                    if (!statusCode.equals("00")) {
                        errorMessage = rootJSONObject.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * Both outcomes return to the voucher list. Success also logs an ecommerce_purchase event
         * with the member id, product name and voucher code.
         */
        protected void showRedeemResult(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (errorMessage.length() == 0) {
                Toast.makeText(VoucherdetailActivity.this, R.string.epassredeem_success, Toast.LENGTH_LONG).show();
                String memberId = AppUtils.getPreference(VoucherdetailActivity.this, "MEMBER_ID");

                Bundle params = new Bundle();
                params.putString("member_id", memberId);
                params.putString("product_name", productName);
                params.putString("kode_barang", voucherCode);
                params.putString("tipe_barang", "ePass/Coupon");
                analytics.logEvent("ecommerce_purchase", params);

                Intent mainIntent = new Intent(getApplicationContext(), VoucherlistActivity.class);
                mainIntent.putExtra("categoryid", categoryId);
                mainIntent.putExtra("categoryname", categoryName);
                startActivity(mainIntent);
                finish();
            } else {
                String toastText = errorMessage;
                // The server code "not_enough_point" is mapped to a string resource. Any other
                // message is shown exactly as received.
                if(errorMessage.equals("not_enough_point"))
                    toastText =  getResources().getString(R.string.not_enough_point);
                Toast.makeText(VoucherdetailActivity.this, toastText, Toast.LENGTH_LONG).show();
                errorMessage = "";
                Intent mainIntent = new Intent(getApplicationContext(), VoucherlistActivity.class);
                mainIntent.putExtra("categoryid", categoryId);
                mainIntent.putExtra("categoryname", categoryName);
                startActivity(mainIntent);
                finish();
            }
        }
    }


    /**
     * Loads the voucher's details once when the screen opens, behind its own progress dialog that
     * the user cannot cancel.
     */
    private class DetailTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(VoucherdetailActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Void result = loadVoucherDetail(voids);
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            showVoucherDetail(result);
        }

        /**
         * Calls getVoucherdetail with the same three parameters as redeem. On a "00" status it
         * reads product, reward and description from the "voucherDetail" object. A missing key or
         * a reward that is not a number throws, lands in the catch, and counts as a failure
         * carrying the exception's message.
         */
        protected Void loadVoucherDetail(Void... voids) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            String member_id = AppUtils.getPreference(VoucherdetailActivity.this, "MEMBER_ID");
            String auth_id = AppUtils.getPreference(VoucherdetailActivity.this, "AUTH_ID");
            Pair<String, String> pair = new Pair<String, String>("auth_id", auth_id);
            params.add(pair);
            pair = new Pair<String, String>("member_id", member_id);
            params.add(pair);
            pair = new Pair<String, String>("kodebarang", voucherCode);
            params.add(pair);
            SoapCall soapCall = new SoapCall("getVoucherdetail", params);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String soapResponse = soapCall.response;
                try {
                    JSONObject rootJSONObject = new JSONObject(soapResponse);
                    String statusCode = rootJSONObject.getString("status");
                    if (statusCode.equals("00")) {
                        JSONObject jsonObject = rootJSONObject.getJSONObject("voucherDetail");
                        productName = jsonObject.getString("product");
                        // The pattern groups thousands and always keeps two decimals, so "1500"
                        // becomes "1,500.00" and "2.5" becomes "2.50". The actual separator
                        // characters come from the default locale.
                        numberFormat = new DecimalFormat("#,###,##0.00");
                        String strReward = jsonObject.getString("reward");
                        formattedReward = numberFormat.format(Double.parseDouble(strReward));
                        description = jsonObject.getString("description");

                    } else {
                        errorMessage = rootJSONObject.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * On success it fills the views, renders the description as HTML and logs a view_item
         * event. On failure it shows a generic error dialog instead of the server's text.
         */
        protected void showVoucherDetail(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (!isCancelled()) {
                if (errorMessage.length() == 0) {
                    productView.setText(productName);
                    rewardView.setText(formattedReward);
                    // With a null base URL the page loads as about:blank, so relative links or
                    // images inside the description have nothing to resolve against.
                    descriptionView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);

                    String memberId = AppUtils.getPreference(VoucherdetailActivity.this, "MEMBER_ID");

                    Bundle params = new Bundle();
                    params.putString("member_id", memberId);
                    params.putString("product_name", productName);
                    params.putString("kode_barang", voucherCode);
                    params.putString("tipe_barang", "ePass/Coupon");
                    analytics.logEvent("view_item", params);

                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String errorText = getResources().getString(R.string.error_occurred);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VoucherdetailActivity.this);
                    alertDialogBuilder.setTitle(R.string.error);
                    alertDialogBuilder.setMessage(errorText);
                    // "Try again" starts a fresh copy of this screen with the same extras, then
                    // finishes this one.
                    alertDialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(VoucherdetailActivity.this, VoucherdetailActivity.class);
                            intent.putExtra("categoryid", categoryId);
                            intent.putExtra("code", voucherCode);
                            intent.putExtra("strimage", imageUrl);
                            intent.putExtra("categoryname", categoryName);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Close only finishes this screen. Unlike back and the toolbar arrow, it does
                    // not start the voucher list.
                    alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    alertDialogBuilder.show();
                    // Cleared once shown: back can dismiss this dialog and leave the screen open,
                    // and a leftover value would make a later redeem look failed.
                    errorMessage = "";
                }
            }
        }
    }
}
