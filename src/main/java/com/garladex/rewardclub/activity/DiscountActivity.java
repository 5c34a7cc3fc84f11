/*
 * Shows the member's discount pass. The member id and a client member number built from the stored
 * CLIENTDB and MEMBER_ID preferences appear at once. A background task then calls the
 * getDiscountpage SOAP operation and fills in the member name, a reformatted expiry date, a card
 * background loaded by Picasso, and a barcode decoded from Base64. Leaving by back or by the
 * toolbar arrow opens MemberActivity tagged with "from" = "discount". If the fetch fails, an alert
 * offers to try again, which restarts this activity, or to close it.
 */
package com.garladex.rewardclub.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DiscountActivity extends ToolbarActivity {

    private Toolbar toolbar;
    TextView memberNameView, memberIdView, validView, clientMemberNoView;
    RelativeLayout memberCardView;
    private DiscountFetchTask fetchTask;
    ImageView barcodeView;

    /**
     * Written by the fetch task on its worker thread; showResult reads them only when errorMessage
     * is null or empty.
     */
    String memberName, expiredDate, cardImageUrl, barcodeBase64, memberId, clientMemberNo, clientDb;
    Bitmap barcodeBitmap;
    byte[] barcodeBytes;
    /**
     * Starts null and nothing clears it, so showResult counts both null and empty as success. A
     * retry starts a new activity instance, so an old message never carries over.
     */
    String errorMessage;


    /**
     * Sets the colours of memberIdView, memberNameView and validView, so it must run after those
     * views are found.
     */
    private void configureToolbar() {

        int theme1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(theme2);
        toolbar.setTitleTextColor(text1);
        toolbar.setTitle(R.string.discount_pass);
        setSupportActionBar(toolbar);
        memberIdView.setTextColor(text2);
        memberNameView.setTextColor(text2);
        validView.setTextColor(text2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike ContentActivity, the up arrow does not just finish this screen; it opens
                // MemberActivity and then finishes.
                Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                intent.putExtra("from", "discount");
                startActivity(intent);
                finish();
            }
        });

    }



    @Override
    public void onBackPressed() {

        // Back follows the same path as the toolbar arrow.
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        intent.putExtra("from", "discount");
        startActivity(intent);
        finish();

        super.onBackPressed();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        memberIdView = (TextView)findViewById(R.id.memberId);
        memberNameView = (TextView)findViewById(R.id.memberName);
        validView = (TextView)findViewById(R.id.valid);
        clientMemberNoView = (TextView)findViewById(R.id.clientmemberno);
        memberCardView = (RelativeLayout)findViewById(R.id.memberCard);
        barcodeView = (ImageView)findViewById(R.id.barcode);
        clientDb = AppUtils.getPreference(DiscountActivity.this, "CLIENTDB");
        memberId = AppUtils.getPreference(DiscountActivity.this, "MEMBER_ID");
        memberIdView.setText(memberId);
        // Plain concatenation: CLIENTDB "ab" and MEMBER_ID "123" give "ab123", which is shown as
        // "AB123".
        clientMemberNo = clientDb + memberId;
        // Only the displayed text is upper-cased; clientMemberNo keeps its original case.
        clientMemberNoView.setText(clientMemberNo.toUpperCase());
        // Called after the views are found, because configureToolbar colours them.
        configureToolbar();

        fetchTask = new DiscountFetchTask();
        fetchTask.execute();

    }



    /**
     * Shows a non-cancellable spinner, fetches and decodes the pass data off the UI thread, then
     * shows either the pass or an error alert.
     */
    private class DiscountFetchTask extends AsyncTask<Void, Integer, Void> {

        SpotsDialog progressDialog;

        protected Void fetchDiscount(Void... params) {

            String auth_id = AppUtils.getPreference(DiscountActivity.this, "AUTH_ID");
            String member_id = AppUtils.getPreference(DiscountActivity.this, "MEMBER_ID");

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(new Pair<String, String>("auth_id", auth_id));
            parameters.add(new Pair<String, String>("member_id", member_id));

            SoapCall call = new SoapCall("getDiscountpage", parameters);
            if (call.hasError)
                errorMessage = call.errorMessage;
            else {

                String response = call.response;
                try {
                    JSONObject resultObj = new JSONObject(response);
                    String status = resultObj.getString("status");
                    if (status.equals("00")) {

                        JSONObject dataObj = resultObj.getJSONObject("data");

                        memberName = dataObj.getString("memberName");
                        expiredDate = dataObj.getString("expired");
                        // The raw value from the server is replaced by AppUtils.reformatDate's
                        // output in the "dd-MM-yyyy" pattern.
                        expiredDate = AppUtils.reformatDate(expiredDate, Locale.getDefault(), "dd-MM-yyyy");
                        cardImageUrl = dataObj.getString("card");
                        barcodeBase64 = dataObj.getString("barcode");
                        // The barcode is decoded to bytes and then to a Bitmap here, on the worker
                        // thread, so the UI thread only has to set it.
                        barcodeBytes = Base64.decode(barcodeBase64, Base64.DEFAULT);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full size, with no downscaling.
                        options.inSampleSize = 1;
                        InputStream is = new ByteArrayInputStream(barcodeBytes);
                        // BitmapFactory returns null if the bytes are not an image, and
                        // setImageBitmap(null) then leaves the view empty.
                        barcodeBitmap = BitmapFactory.decodeStream(is, null, options);

                    } else
                        errorMessage = resultObj.getString("error");

                } catch (Exception e) {

                    e.printStackTrace();
                    // Any parse failure, including a missing data key or a bad Base64 string,
                    // lands here.
                    errorMessage = e.getMessage();

                }

            }

            return null;
        }

        protected void showResult(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();

            if (errorMessage == null || errorMessage.length() == 0) {

                memberNameView.setText(memberName);
                validView.setText("Valid Thru : " + expiredDate);

                // the card image becomes the background of the member card
                Picasso.with(getApplicationContext()).load(cardImageUrl).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap is wrapped with the app's resources so it is scaled for the
                        // screen density.
                        memberCardView.setBackground(new BitmapDrawable(getApplicationContext().getResources(), bitmap));
                    }

                    // On failure the card keeps whatever background the layout gave it.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                // The barcode is set at once and does not wait for the card image to load.
                barcodeView.setImageBitmap(barcodeBitmap);
            } else {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                AlertDialog.Builder alert = new AlertDialog.Builder(DiscountActivity.this);
                alert.setTitle(R.string.error);
                alert.setMessage(errorMessage);
                alert.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // Try again starts a fresh DiscountActivity and finishes this one, so
                        // onCreate runs again with new fields and a new fetch.
                        Intent intent = new Intent(DiscountActivity.this, DiscountActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Close only finishes this screen; it does not open MemberActivity the way
                        // back does.
                        finish();
                    }
                });
                alert.show();

            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog is kept in a field so showResult can dismiss it.
            progressDialog = new SpotsDialog(DiscountActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread; the fetched fields become visible to the UI through
            // onPostExecute.
            return fetchDiscount(voids);
        }

    }

}
