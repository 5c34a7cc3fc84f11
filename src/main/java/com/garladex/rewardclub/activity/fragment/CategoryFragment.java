/*
 * Fetches the member's categories from the getCategorylist SOAP call on a background task and
 * shows them as a list. A tap opens VoucherlistActivity for that category and finishes the host
 * activity. onActivityCreated starts the task. Its doInBackground fills the shared categories list
 * and errorMessage, and its onPostExecute either binds categories to a SimpleAdapter or shows an
 * error dialog. onDestroyView cancels the task and dismisses its spinner, so it needs categoryTask
 * set by onActivityCreated. Auth and member ids come from saved preferences.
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
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.EpointActivity;
import com.garladex.rewardclub.activity.VoucherlistActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the categories returned by the getCategorylist call. Picking one opens VoucherlistActivity
 * for it and then calls finish() on getActivity().
 */
public class CategoryFragment extends ListFragment {
    /**
     * One HashMap per category, with the keys "id" and "category", appended by doInBackground and
     * read by the adapter built in onPostExecute.
     */
    ArrayList categories = new ArrayList();
    /**
     * Written with each parsed row during the load, so they hold the last row's values until a
     * click overwrites them with the clicked row's.
     */
    String categoryId, categoryName;
    TextView titleView;
    SimpleAdapter adapter;

    private CategoryLoadTask categoryTask;
    /**
     * Empty means success. doInBackground sets it from a call error, the server's error field or
     * an exception message, and onPostExecute branches on its length.
     */
    private String errorMessage = "";




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category,container,false);
        this.titleView = (TextView) view.findViewById(R.id.tvTitleCategory);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // applyThemeColors runs right after execute() returns, while the load is still in the
        // background. It only touches titleView, which onCreateView(...) sets.
        categoryTask = new CategoryFragment.CategoryLoadTask();
        categoryTask.execute();
        applyThemeColors();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A list that arrives after the view is gone must not touch the detached fragment; its
        // spinner goes with the view.
        categoryTask.cancel(true);
        // progressDialog is created in onPreExecute, which runs on the UI thread inside execute(),
        // so it is already set once onActivityCreated has returned.
        categoryTask.progressDialog.dismiss();
    }

    /**
     * Sets the title text to the TEXT2 theme colour, the last value assigned to text before
     * setTextColor.
     */
    private void applyThemeColors() {
        int theme = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);

        theme = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        text = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        titleView.setTextColor(text);
    }


    // Loads the category list and shows it; a click opens the vouchers of that category.
    private class CategoryLoadTask extends AsyncTask<Void,Void,Void> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute or onDestroyView; it is not
         * cancelable, so the user waits for the load to finish.
         */
        SpotsDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Parameters go in the order auth_id then member_id, both read from saved preferences
            // through getActivity().
            List<Pair<String,String>> soapParams = new ArrayList<>();
            String member_id = AppUtils.getPreference(getActivity(),"MEMBER_ID");
            String auth_id = AppUtils.getPreference( getActivity(), "AUTH_ID");
            soapParams.add(new Pair<String, String>("auth_id", auth_id));
            soapParams.add(new Pair<String, String>("member_id", member_id));
            SoapCall call = new SoapCall("getCategorylist",soapParams);
            // The outcome is read from the SoapCall's fields right after construction: hasError
            // with errorMessage, or else the raw response text.
            if(call.hasError)
                errorMessage = call.errorMessage;
            else{
                String response = call.response;

                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    // Only status "00" counts as success; any other status copies the server's
                    // error text into errorMessage. For example,
                    // {"status":"00","categoryColumns":[{"id":"7","category":"Food"}]} adds one
                    // row {id=7, category=Food}.
                    if(status.equals("00")) {
                        JSONArray catArray = obj.getJSONArray("categoryColumns");
                        for(int i=0; i<catArray.length(); i++) {
                            JSONObject catObject = catArray.getJSONObject(i);
                            categoryId = catObject.getString("id");
                            categoryName = catObject.getString("category");

                            HashMap map = new HashMap();
                            map.put("id", catObject.getString("id"));
                            map.put("category", catObject.getString("category"));

                            categories.add(map);
                        }
                    }
                    else {
                        errorMessage = obj.getString("error");
                    }
                }
                catch (Exception ex) {
                    // Bad JSON or a missing key lands here. Rows already added stay in categories,
                    // but the non-empty errorMessage keeps them from being shown.
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // After a cancel only the spinner is dismissed; no list or dialog is touched.
            if(!isCancelled()) {
                if(errorMessage.length() == 0) {

                    // key[i] fills the view id at the same index: "id" goes to ColCategoryID and
                    // "category" goes to ColCategoryName.
                    String[] key = {"id", "category"};
                    adapter = new SimpleAdapter(getActivity(), categories, R.layout.list_category, key,
                            new int[]{R.id.ColCategoryID, R.id.ColCategoryName});

                    setListAdapter(adapter);
                    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The id and name are read back from the tapped row's TextViews, so
                            // the row layout must contain ColCategoryID for the id to reach the
                            // next screen.
                            categoryId = ((TextView) view.findViewById(R.id.ColCategoryID)).getText().toString();
                            categoryName = ((TextView) view.findViewById(R.id.ColCategoryName)).getText().toString();

                            Intent intent = new Intent(getActivity(), VoucherlistActivity.class);
                            intent.putExtra("categoryid", categoryId);
                            intent.putExtra("search", "");
                            intent.putExtra("categoryname", categoryName);
                            startActivity(intent);
                            // Finishing the host activity removes it from the back stack, so Back
                            // from the voucher list does not return here.
                            getActivity().finish();
                        }
                    });
                }
                else {
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The dialog shows the generic error_occurred text, not errorMessage itself.
                    String msg = getResources().getString(R.string.error_occurred);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(msg);
                    // Try again does not rerun this task. It starts EpointActivity and finishes
                    // getActivity().
                    builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(getActivity(), EpointActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Close only finishes the host activity and opens no other screen.
                            getActivity().finish();
                        }
                    });
                    builder.show();
                }

            }
        }
    }

}
