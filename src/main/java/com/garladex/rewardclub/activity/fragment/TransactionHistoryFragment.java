/*
 * Shows the member's transaction history as a list that loads more pages as the user scrolls.
 * onActivityCreated runs a TransactionHistoryTask for page 1. Each scroll that comes to rest on
 * the last row increments page and runs another task. Each task fetches its page through the
 * "getTransactionhist" SOAP call and formats every entry into a row map. On the UI thread, it then
 * appends those rows to the shared list, or on an empty page sets endReached to stop further
 * loading. A failed page shows a dialog that offers to reopen the history screen or to close it.
 * historyTask always refers to the newest task, and onDestroyView cancels it.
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

public class TransactionHistoryFragment extends ListFragment {

    public TransactionHistoryFragment(){
    }

    /**
     * Set on the background thread after a transport failure, a parse error or a status other than
     * "00"; onPostExecute treats any non-empty value as an error.
     */
    private String errorMessage = "";
    /**
     * Rows from all pages collect here. Each page appends to it on the UI thread; the first sets
     * the adapter over the whole list, and later ones notify it.
     */
    ArrayList transactions = new ArrayList();
    NumberFormat amountFormat;
    private TransactionHistoryTask historyTask;
    ListView listView;
    SimpleAdapter adapter;
    /**
     * Page number sent with each request; it starts at 1 and is incremented before each
     * scroll-triggered load, so the second task asks for page 2.
     */
    private Integer page = 1;
    /**
     * Set to "0" when a page comes back with no rows.
     */
    private String emptyResult;
    /**
     * Once true, scroll events no longer start new loads.
     */
    boolean endReached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transactionhist, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (!endReached) {
                    // preLast is the row count, so a last visible position of count-1 or more
                    // means the final row is on screen; for example, with 20 rows, last visible
                    // position 19 starts the load of the next page.
                    int preLast = listView.getCount();
                    switch (scrollState){
                    case SCROLL_STATE_IDLE:
                        // load the next page once the list has been scrolled to its end
                        if (listView.getLastVisiblePosition() >= preLast-1) {
                            page = page + 1;
                            historyTask = new TransactionHistoryTask();
                            historyTask.execute();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page starts loading here because the task needs getActivity() for its dialog
        // and for the preferences.
        historyTask = new TransactionHistoryTask();
        historyTask.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page that arrives after the view is gone must not touch the detached fragment; its
        // spinner goes with the view.
        historyTask.cancel(true);
        historyTask.progressDialog.dismiss();
    }

    private class TransactionHistoryTask extends AsyncTask<Void, Void, Void>{
        /**
         * Shown from onPreExecute until onPostExecute; onDestroyView dismisses the newest task's
         * dialog.
         */
        SpotsDialog progressDialog;
        /**
         * This page's rows. onPostExecute adds them to transactions on the UI thread.
         */
        ArrayList pageRows = new ArrayList();

        @Override
        protected Void doInBackground(Void... params){
            List<Pair<String, String>> request = new ArrayList<Pair<String, String>>();
            String memberId = AppUtils.getPreference(getActivity(), "MEMBER_ID");
            String authId = AppUtils.getPreference(getActivity(), "AUTH_ID");
            request.add(new Pair("auth_id", authId));
            request.add(new Pair("member_id", memberId));
            // Reads the shared page counter when the request is built, so it sends whatever value
            // the scroll listener set last.
            request.add(new Pair("page", page.toString()));
            SoapCall soapCall = new SoapCall("getTransactionhist", request);
            if (soapCall.hasError)
                errorMessage = soapCall.errorMessage;
            else{
                String response = soapCall.response;
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if (jResponse.getString("status").equals("00")){
                        JSONArray transColumns = jResponse.getJSONArray("transColumns");
                        // An empty array marks the end of the history rather than an error.
                        if (transColumns.length() == 0){
                            emptyResult = "0";
                        } else {
                            for (int i = 0; i < transColumns.length(); i++) {
                                JSONObject tx = transColumns.getJSONObject(i);
                                // Two decimal places with digit grouping; jmltrans 150000 becomes
                                // "Rp 150,000.00" and reward 15 becomes "15.00 Poin", with the
                                // separators following the default locale.
                                amountFormat = new DecimalFormat("#,###,###,##0.00");
                                String amount = amountFormat.format(tx.getDouble("jmltrans"));
                                String reward = amountFormat.format(tx.getDouble("reward"));
                                String dateText = AppUtils.reformatDate(tx.getString("tgltrans"), Locale.getDefault(), "dd-MM-yyyy");
                                // The keys match the from array given to the SimpleAdapter, which
                                // binds each value to its view in the row layout.
                                HashMap transaction = new HashMap();
                                transaction.put("nofaktur", tx.getString("nofaktur"));
                                transaction.put("tgltrans", dateText);
                                transaction.put("jmltrans", "Rp "+amount);
                                transaction.put("reward", reward+" Poin");
                                pageRows.add(transaction);
                            }
                        }
                    } else {
                        errorMessage = jResponse.getString("error");
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(getActivity());
            // Not cancelable, so the user cannot dismiss the spinner while the page is loading.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Skips all UI work once the task has been cancelled by onDestroyView.
            if (!isCancelled()) {
                if (errorMessage.length() != 0){
                    if (progressDialog != null  && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The dialog shows a generic error string; the text held in errorMessage is
                    // not displayed.
                    String message = getResources().getString(R.string.error_occurred
                    );
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.try_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Try again reopens the history by starting HistoryActivity
                                    // and finishing the current activity.
                                    Intent historyIntent = new Intent(getActivity(), HistoryActivity.class);
                                    startActivity(historyIntent);
                                    getActivity().finish();
                                }
                            });
                    builder.setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });

                    builder.show();
                } else {
                    // An empty page ends paging, and the rows already shown stay in the list.
                    if (emptyResult == "0") {
                        endReached = true;
                        progressDialog.dismiss();
                    }
                    else {
                        transactions.addAll(pageRows);
                        // For later pages the adapter already wraps transactions, so notifying it
                        // shows the appended rows, and return skips rebuilding the adapter.
                        if (adapter != null) { adapter.notifyDataSetChanged(); return; }
                        String[] from = new String[]{"nofaktur", "tgltrans", "jmltrans", "reward"};
                        // The adapter is given the transactions list itself, which is why
                        // appending to that list and then notifying is enough on later pages.
                        adapter = new SimpleAdapter(getActivity(), transactions, R.layout.list_transactionhist,
                                from, new int[]{R.id.faktur_no, R.id.transdate_date, R.id.transqty_qty, R.id.reward_qty});
                        setListAdapter(adapter);
                    }
                }
            }
        }
    }
}
