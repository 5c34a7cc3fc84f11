/*
 * Lists the member's redemption history page by page from the "getRedemptionhist" SOAP call.
 * onActivityCreated starts the first HistoryLoadTask, and the scroll listener starts another
 * whenever the idle list shows its last row, until a page returns no rows and sets endReached.
 * Each task parses its page into pageRows in the background, formatting amounts and dates, and its
 * showResult applies them on the UI thread. A failed load lets the user either restart
 * HistoryActivity or close it.
 */
package com.garladex.rewardclub.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.HistoryActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged redemption history; each page is appended to redemptions on the UI thread, the first
 * sets an adapter over all rows loaded so far and later ones notify it
 */
public class RedemptionHistoryFragment extends ListFragment {

    ArrayList redemptions = new ArrayList();
    SimpleAdapter adapter;
    ListView listView;
    private String emptyFlag;
    private HistoryLoadTask loadTask;
    private String errorMessage = "";
    /**
     * Created anew for each parsed row; the pattern groups thousands and always keeps two
     * decimals.
     */
    NumberFormat amountFormat;
    /**
     * Page sent with the next request; it starts at 1, and each load started by scrolling raises
     * it before the task runs. A failed load does not step it back.
     */
    private Integer pageNumber = 1;
    boolean endReached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_redemptionhist, container, false);
        listView = ((ListView)view.findViewById(android.R.id.list));
        // Loads the next page once the list has been scrolled to its end
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (endReached != true) {
                int count = listView.getCount();
                // Loads start only when scrolling stops with the last row visible, for example
                // position 14 of 15 rows.
                if ((scrollState == SCROLL_STATE_IDLE) && (listView.getLastVisiblePosition() >= count - 1)) {
                    // The page number is raised before execute because fetchRedemptions reads
                    // pageNumber when it builds the request.
                    pageNumber++;
                    loadTask = new HistoryLoadTask();
                    loadTask.execute(new Void[0]);
                }
            }
            }
        });



        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the first page, with pageNumber at 1, once the activity exists.
        this.loadTask = new HistoryLoadTask();
        this.loadTask.execute(new Void[0]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page that arrives after the view is gone must not touch the detached fragment; its
        // spinner goes with the view
        loadTask.cancel(true);
        loadTask.progressDialog.dismiss();
    }

    /**
     * Loads one page: onPreExecute shows the spinner, doInBackground runs fetchRedemptions off the
     * UI thread, and onPostExecute calls showResult on the UI thread. A new instance is needed for
     * each page because an AsyncTask runs only once.
     */
    private class HistoryLoadTask extends AsyncTask {

        SpotsDialog progressDialog;
        /**
         * This page's rows; showResult adds them to redemptions on the UI thread
         */
        ArrayList pageRows = new ArrayList();

        protected Void fetchRedemptions(Void... params) {
            List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
            String memberId = AppUtils.getPreference(RedemptionHistoryFragment.this.getActivity(), "MEMBER_ID");
            String authId = AppUtils.getPreference(RedemptionHistoryFragment.this.getActivity(), "AUTH_ID");

            requestParams.add(new Pair("auth_id", authId));
            requestParams.add(new Pair("member_id", memberId));
            requestParams.add(new Pair("page", pageNumber.toString()));
            // Sends auth_id, member_id and page, with both ids read from stored preferences; a
            // transport failure only sets errorMessage.
            SoapCall soapCall = new SoapCall("getRedemptionhist", requestParams);
            if (soapCall.hasError == true)
                errorMessage = soapCall.errorMessage;
            else {
                String response = soapCall.response;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("status");
                    if (status.equals("00")) {
                        // Rows come from the redempColumns array; an empty array sets emptyFlag,
                        // which ends paging.
                        JSONArray redemptionArray = responseJson.getJSONArray("redempColumns");
                        if (redemptionArray.length() == 0) {
                            emptyFlag = "0";
                            return null;
                        }

                        for (int i = 0; i < redemptionArray.length(); i++) {

                            JSONObject redemptionJson = redemptionArray.getJSONObject(i);
                            HashMap redemption = new HashMap();
                            amountFormat = new DecimalFormat("#,###,###,##0.00");
                            // The reward is grouped and given two decimals, then suffixed with "
                            // Poin"; in a locale with comma grouping and dot decimals, 1234567.5
                            // becomes "1,234,567.50 Poin" and 0 becomes "0.00 Poin".
                            String reward = amountFormat.format(redemptionJson.getDouble("reward"));
                            // The date is passed to AppUtils.reformatDate with the dd-MM-yyyy
                            // pattern and the default locale.
                            String transdate = AppUtils.reformatDate(redemptionJson.getString("transdate"), Locale.getDefault(), "dd-MM-yyyy");

                            // These keys must match the from array in showResult: product goes
                            // under product_name, code under product_code and transno under
                            // redempno.
                            redemption.put("product_name", redemptionJson.getString("product"));
                            redemption.put("product_code", redemptionJson.getString("code"));
                            redemption.put("redempno", redemptionJson.getString("transno"));
                            redemption.put("transdate", transdate);
                            redemption.put("reward_qty", reward + " Poin");
                            redemption.put("invalidate", redemptionJson.getString("invalidate"));
                            pageRows.add(redemption);
                        }

                    } else
                        errorMessage = responseJson.getString("error");
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }

            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (!isCancelled()) {
                if (errorMessage.length() != 0) {
                    if ((progressDialog != null) && (progressDialog.isShowing()))
                        progressDialog.dismiss();
                    // The alert shows the generic error_occurred string, not errorMessage itself.
                    String message = getResources().getString(R.string.error_occurred);
                    AlertDialog.Builder builder = new AlertDialog.Builder(RedemptionHistoryFragment.this.getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(message);
                    // Try again starts a new HistoryActivity and finishes getActivity(); close only finishes
                    // getActivity()
                    builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), HistoryActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
                    builder.show();
                } else if (emptyFlag == "0") {
                    endReached = true;
                    progressDialog.dismiss();
                } else {
                    redemptions.addAll(pageRows);
                    // Later pages only notify the existing adapter, which already wraps
                    // redemptions, so the list keeps its scroll position; only the first page with
                    // rows reaches the adapter setup below.
                    if (adapter != null) { adapter.notifyDataSetChanged(); return; }
                    // from and to pair keys with view ids by index; for example, reward_qty at
                    // index 4 goes to R.id.reward_qty.
                    String[] from = new String[6];
                    from[0] = "product_name";
                    from[1] = "product_code";
                    from[2] = "redempno";
                    from[3] = "transdate";
                    from[4] = "reward_qty";
                    from[5] = "invalidate";
                    int[] to = new int[6];
                    to[0] = R.id.product_name;
                    to[1] = R.id.product_code;
                    to[2] = R.id.redempno;
                    to[3] = R.id.transdate;
                    to[4] = R.id.reward_qty;
                    to[5] = R.id.invalidate;
                    // SimpleAdapter binds each key's string to the TextView with the matching id
                    // in list_redemptionhist.
                    adapter = new SimpleAdapter(getActivity(), redemptions, R.layout.list_redemptionhist, from, to);
                    setListAdapter(adapter);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchRedemptions((Void[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void)o);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new SpotsDialog(RedemptionHistoryFragment.this.getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
