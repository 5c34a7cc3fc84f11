/*
 * Shows one voucher from the Intent extras: its title, image, HTML description and code. When the
 * isshow extra is "0" it also lets the user invalidate the voucher. The invalidate button opens a
 * custom dialog asking for a merchant code, and a non-blank code starts a background task that
 * sends the voucher, merchant id and code through a SOAP call named invalidate. On success the
 * returned invalidation code appears in a dialog whose dismissal opens EpointActivity and closes
 * this screen. On failure a mapped message is shown and the code field is cleared for another try.
 * The shared errorMessage field carries the outcome from the background thread, with empty meaning
 * success.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.AppUtils.ColorTheme;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UnuseddetailActivity extends ToolbarActivity{
    private Toolbar toolbar;
    private SpotsDialog loadingDialog;
    private InvalidateVoucherTask invalidateTask;

    EditText codeInput;

    TextView productText;
    TextView voucherText;
    WebView descriptionView;

    MyButton invalidateButton;
    MyButton confirmButton;

    /**
     * Empty means success. The task writes it off the main thread, and onPostExecute resets it
     * after showing a failure.
     */
    private String errorMessage = "";
    /**
     * Set only from a response with status "00", then shown in the success dialog.
     */
    private String invalidationCode;
    private String resultMessage;
    /**
     * Trimmed dialog text, copied on the main thread before the task starts so doInBackground
     * never reads the view.
     */
    private String merchantCode;

    /**
     * Copies of the Intent extras read in onCreate; voucher and merchantId are also sent with the
     * invalidate request.
     */
    String title, code, voucher, merchantId, description, isShow;
    private String imageUrl;

    ImageView voucherImage;
    ImageView closeButton;

    private void initToolbar(){
        AppUtils.getThemeColor(ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(ColorTheme.TEXT1);
        int theme2 = AppUtils.getThemeColor(ColorTheme.THEME2);
        AppUtils.getThemeColor(ColorTheme.TEXT2);

        toolbar.setBackgroundColor(theme2);
        toolbar.setTitleTextColor(text1);
        toolbar.setTitle(R.string.voucherdetail);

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

    private void showInvalidateDialog(){
        // A fresh layout is inflated on each call, so closeButton, confirmButton and codeInput
        // point at the most recent dialog's views; the failure handler clears codeInput through
        // this field.
        View layout = getLayoutInflater().inflate(R.layout.invalidate_dialog, null, false);
        closeButton = (ImageView) layout.findViewById(R.id.close);
        confirmButton = (MyButton) layout.findViewById(R.id.btnSave);
        codeInput = (EditText) layout.findViewById(R.id.etCode);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(layout);
        // Created before the listeners are attached, so the close handler dismisses this exact
        // dialog instance.
        final android.support.v7.app.AlertDialog dialog = builder.create();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merchantCode = codeInput.getText().toString().trim();
                // Blank or whitespace-only input shows an inline error and starts no request; for
                // example "  " trims to length 0.
                if(merchantCode.length() == 0){
                    codeInput.setError(getString(R.string.merchant_code_blank_error));
                    return;
                }
                // The dialog stays open while the task runs, and the task shows its own
                // non-cancelable spinner above it.
                invalidateTask = new InvalidateVoucherTask();
                invalidateTask.execute();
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
        setContentView(R.layout.activity_unuseddetail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        initToolbar();

        voucherImage = (ImageView) findViewById(R.id.voucher_image);

        productText = (TextView) findViewById(R.id.product);
        voucherText = (TextView) findViewById(R.id.voucher);
        descriptionView = (WebView) findViewById(R.id.tvDescription);

        invalidateButton = (MyButton) findViewById(R.id.btnInvalidate);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        code = intent.getStringExtra("code");
        voucher = intent.getStringExtra("voucher");
        merchantId = intent.getStringExtra("merchantid");
        description = intent.getStringExtra("description");
        isShow = intent.getStringExtra("isshow");
        imageUrl = intent.getStringExtra("imageString");
        Picasso.with(getApplicationContext()).load(imageUrl).into(voucherImage);

        productText.setText(title);
        // Produces the voucher_code label, then " : ", then the voucher value.
        voucherText.setText(getString(R.string.voucher_code)+" : "+voucher);
        // Passing a null base URL with the text/html type makes the WebView render the description
        // as HTML markup rather than plain text.
        descriptionView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
        // With isshow "0" the code is hidden but keeps its layout space (INVISIBLE) and the
        // invalidate button stays. Any other value shows the code and removes the button along
        // with its space (GONE).
        if(isShow.equals("0")){
            voucherText.setVisibility(View.INVISIBLE);
        } else {
            invalidateButton.setVisibility(View.GONE);
        }
        invalidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvalidateDialog();
            }
        });
    }
    private class InvalidateVoucherTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String memberId = AppUtils.getPreference(UnuseddetailActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(UnuseddetailActivity.this, "AUTH_ID");
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("auth_id", authId));
            parameters.add(new Pair<>("member_id", memberId));
            parameters.add(new Pair<>("voucher", voucher));
            parameters.add(new Pair<>("merchantid", merchantId));
            parameters.add(new Pair<>("merchantcode", merchantCode));

            SoapCall call = new SoapCall("invalidate", parameters);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String soap = call.response;
                try {
                    JSONObject content = new JSONObject(soap);
                    String status = content.getString("status");
                    // "00" is the success status. On failure the text comes from the "message"
                    // key, which onPostExecute compares against known values.
                    if (status.equals("00")) {
                        invalidationCode = content.getString("kodeinvalidasi");
                    } else {
                        errorMessage = content.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new SpotsDialog(UnuseddetailActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The spinner is dismissed before either branch, so neither result dialog opens
            // beneath it.
            loadingDialog.dismiss();
            if(errorMessage.length() == 0){
                Toast.makeText(UnuseddetailActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                resultMessage = getApplicationContext().getString(R.string.invalidate_code)+" : "+invalidationCode;
                AlertDialog.Builder builder = new AlertDialog.Builder(UnuseddetailActivity.this);
                builder.setTitle(R.string.invalidatesuccess);
                builder.setMessage(resultMessage);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dismiss listener runs however the dialog closes, whether by the button or
                // otherwise, so every path opens EpointActivity and finishes this screen.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(getApplicationContext(), EpointActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.show();
            } else {
                if(loadingDialog !=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                String message;
                // Two server messages get specific texts. Anything else, including transport
                // errors and exception messages, falls back to a generic failure text.
                if(errorMessage.equals("user_null")) {
                    message = getResources().getString(R.string.merchant_unknown);
                } else if(errorMessage.equals("Unauthorized")){
                    message = getResources().getString(R.string.merchant_unauthorized);
                } else {
                    message = getResources().getString(R.string.invalidate_failed_message);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(UnuseddetailActivity.this);
                builder.setTitle(R.string.invalidate_failed_title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the code leaves the invalidate dialog open and empty for
                        // another attempt.
                        codeInput.setText("");
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Reset so that a retry starts from the success state and only its own error is
                // shown.
                errorMessage = "";
            }
        }
    }
}
