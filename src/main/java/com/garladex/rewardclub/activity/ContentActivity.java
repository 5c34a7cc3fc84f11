/*
 * Shows one item of content passed in through intent extras. The title goes in the toolbar and a
 * text view, the HTML body in a WebView, and an image is loaded with Picasso unless the image
 * extra is the literal "empty". When opened with from = "notification", it also starts a
 * background task that reports the notification id to the readNotif SOAP operation with the stored
 * auth and member ids. The task writes errorMessage on its worker thread, and onPostExecute reads
 * it on the UI thread.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContentActivity extends ToolbarActivity  {

    /**
     * Filled from extras in onCreate; notificationId is used only by the read task.
     */
    String from, title, notificationId;
    private Toolbar toolbar;
    public WebView webView;
    ImageView imageView;
    TextView titleView;
    String content, imageUrl;
    private NotificationReadTask notificationTask;
    String errorMessage = "";

    /**
     * Runs before onCreate reads the extras, so it reads the title from the intent itself.
     */
    private void configureToolbar() {

        int theme1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");

        toolbar.setBackgroundColor(theme2);
        toolbar.setTitleTextColor(text1);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Reports the notification as read while a non-cancellable spinner covers the content. It
     * returns nothing and leaves any failure in errorMessage.
     */
    private class NotificationReadTask extends AsyncTask<Void, Integer, Void> {

        SpotsDialog progressDialog;


        protected Void markRead(Void... params) {

            String auth_id = AppUtils.getPreference(ContentActivity.this, "AUTH_ID");
            String member_id = AppUtils.getPreference(ContentActivity.this, "MEMBER_ID");

            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(new Pair<String, String>("auth_id", auth_id));
            parameters.add(new Pair<String, String>("member_id", member_id));
            // "id" carries the notification id from the intent extra.
            parameters.add(new Pair<String, String>("id", notificationId));

            SoapCall call = new SoapCall("readNotif", parameters);

            if (call.hasError)
                errorMessage = call.errorMessage;
            else {

                String response = call.response;

                try {
                    JSONObject resultObj = new JSONObject(response);
                    String status = resultObj.getString("status");
                    // Any status other than "00" takes the server's own error text.
                    if (!status.equals("00"))
                        errorMessage = resultObj.getString("error");

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        /**
         * Nothing happens on success; only the spinner is dismissed.
         */
        protected void showResult(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();

            // errorMessage can be null here because Throwable.getMessage may return null, so null
            // counts as no error.
            if (errorMessage == null || errorMessage.length() == 0) {

            } else {

                // A failed read report only shows the toast; the content stays open.
                Toast.makeText(ContentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = new SpotsDialog(ContentActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return markRead(voids);
        }

    }

    /**
     * The title gets a fixed resource colour, not one of the theme colours.
     */
    private void applyTextColors() {

        int theme1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        titleView.setTextColor(getResources().getColor(R.color.colorGrey));

    }

    /**
     * Back only closes this screen and opens nothing else.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        configureToolbar();

        imageView = (ImageView)findViewById(R.id.imageView);
        titleView = (TextView)findViewById(R.id.tvTitle);
        webView = (WebView)findViewById(R.id.webView);

        Intent intent = getIntent();

        from = intent.getStringExtra("from");
        title = intent.getStringExtra("title");
        notificationId = intent.getStringExtra("id");
        content = intent.getStringExtra("content");
        imageUrl = intent.getStringExtra("imageString");

        titleView.setText(title);
        // "content" is rendered as an HTML string straight from the extra, not loaded from a URL.
        // Passed as plain data, so a "#" or "%" in the text does not cut it short or decode it.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        imageView.setVisibility(View.GONE);
        // The imageString extra must be present, since equals is called on it. The view starts
        // GONE and becomes visible only when a real URL was passed.
        if (!imageUrl.equals("empty")) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext()).load(imageUrl).into(imageView);
        }

        // The "from" extra must be present as well. Only the "notification" source triggers the
        // read report.
        if (from.equals("notification")) {
            notificationTask = new NotificationReadTask();
            notificationTask.execute();
        }

        applyTextColors();

    }


}
