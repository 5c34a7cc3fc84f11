/*
 * Shows the signed-in member's history as a paged list that grows as the user scrolls to its end.
 * Each page comes from a background SOAP call, getSoscanHist, sent with the stored auth and member
 * IDs and the current pageNumber. Its JSON rows become string maps, which are appended on the UI
 * thread to historyRows, the one list the adapter reads. The first page creates the adapter and
 * later pages only notify it, while a page with no rows sets allLoaded and stops further requests.
 * Each row shows up to ten fields, each shown or hidden and formatted by its own view and type
 * flags, plus a status line. A load error offers to restart the screen or close it.
 */
package com.garladex.rewardclub.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.ToolbarActivity;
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

public class SoscanActivity extends ToolbarActivity {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ListView listView;
    MyButton addButton;
    SimpleAdapter listAdapter;
    private Toolbar toolbar;

    /**
     * Holds the most recently started load. Each new page replaces it, so onDestroy cancels only
     * the latest task.
     */
    private HistoryLoadTask historyTask;
    /**
     * Empty means no error so far. The background step writes it and showHistory reads it after
     * the task ends; any non-empty text sends showHistory down the error path.
     */
    private String errorMessage = "";
    /**
     * Set to "0" when a page arrives with no rows, which showHistory reads as the end of the
     * history.
     */
    private String rowCountText;
    /**
     * Scratch holders for one row while it is copied into its map. Each row overwrites them, as do
     * the view and type holders below.
     */
    private String historyField1;
    private String historyField2;
    private String historyField3;
    private String historyField4;
    private String historyField5;
    private String historyField6;
    private String historyField7;
    private String historyField8;
    private String historyField9;
    private String historyField10;
    private String historyStatus;
    /**
     * Together with currentType and currentValue, this holds the one field being drawn inside
     * getView. All rows share them, which works because getView runs on the UI thread.
     */
    private String currentViewFlag;
    private String viewField1;
    private String viewField2;
    private String viewField3;
    private String viewField4;
    private String viewField5;
    private String viewField6;
    private String viewField7;
    private String viewField8;
    private String viewField9;
    private String viewField10;
    private String currentType;
    private String typeField1;
    private String typeField2;
    private String typeField3;
    private String typeField4;
    private String typeField5;
    private String typeField6;
    private String typeField7;
    private String typeField8;
    private String typeField9;
    private String typeField10;
    NumberFormat numberFormat;
    private String currentValue;
    /**
     * Becomes true once an empty page arrives, after which the scroll listener stops asking for
     * pages. It is never set back here, but the retry dialog starts a fresh screen with it false
     * again.
     */
    boolean allLoaded = false;
    /**
     * Page to request next. It starts at 1 and the scroll listener raises it by one before each
     * further load, so the third load sends page 3.
     */
    private Integer pageNumber = 1;
    /**
     * All rows loaded so far across pages. The adapter is built over this same list, so it must be
     * appended to rather than replaced, or the list would stop seeing new pages.
     */
    ArrayList<HashMap<String, String>> historyRows = new ArrayList<HashMap<String, String>>();

    /**
     * Loads one page off the UI thread, showing a non-cancellable spinner before the load and
     * removing it after.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;
        /** This page's rows, added to historyRows on the UI thread in showHistory. */
        ArrayList<HashMap<String, String>> pageRows = new ArrayList<HashMap<String, String>>();

        @Override
        protected Void doInBackground(Void... params) {
            return loadHistory(params);
        }

        /**
         * Runs off the UI thread and always returns null. On success it collects one map per row in
         * pageRows; on any failure it leaves a message in errorMessage.
         */
        protected Void loadHistory(Void... params) {
            // The call receives its arguments in this order: auth_id, member_id, page.
            List<Pair<String, String>> arguments = new ArrayList<>();
            // Both IDs are read from stored preferences, and the request is sent with whatever
            // they hold.
            String memberId = AppUtils.getPreference(SoscanActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(SoscanActivity.this, "AUTH_ID");
            arguments.add(new Pair<>("auth_id", authId));
            arguments.add(new Pair<>("member_id", memberId));
            arguments.add(new Pair<>("page", pageNumber.toString()));

            // The outcome is read straight from the call's hasError, errorMessage and response
            // fields once it is constructed here, on the background thread.
            SoapCall call = new SoapCall("getSoscanHist", arguments);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String response = call.response;
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // Status "00" is success. Any other status takes the server's error text, and
                    // getString requires that text to be present.
                    if (status.equals("00")) {
                        JSONArray history = json.getJSONArray("soscanColumns");
                        // An empty array marks the end of the history: rowCountText becomes "0"
                        // and nothing is added to pageRows.
                        if (history.length() == 0)
                        {
                            rowCountText = "0";
                        }
                        else
                        {
                            // Rows keep the array's order, so pages appended one after another
                            // keep their combined order.
                            for (int i = 0; i < history.length(); i++) {
                                JSONObject rowData = history.getJSONObject(i);
                                // Every row must carry 31 string keys: field_1 to field_10,
                                // status, view_field_1 to 10 and type_field_1 to 10. getString
                                // throws if one is absent, which ends the page in the catch below;
                                // rows collected before that are dropped with the page.
                                HashMap<String, String> rowMap = new HashMap<>();
                                historyField1 = rowData.getString("field_1");
                                historyField2 = rowData.getString("field_2");
                                historyField3 = rowData.getString("field_3");
                                historyField4 = rowData.getString("field_4");
                                historyField5 = rowData.getString("field_5");
                                historyField6 = rowData.getString("field_6");
                                historyField7 = rowData.getString("field_7");
                                historyField8 = rowData.getString("field_8");
                                historyField9 = rowData.getString("field_9");
                                historyField10 = rowData.getString("field_10");
                                historyStatus = rowData.getString("status");
                                viewField1 = rowData.getString("view_field_1");
                                viewField2 = rowData.getString("view_field_2");
                                viewField3 = rowData.getString("view_field_3");
                                viewField4 = rowData.getString("view_field_4");
                                viewField5 = rowData.getString("view_field_5");
                                viewField6 = rowData.getString("view_field_6");
                                viewField7 = rowData.getString("view_field_7");
                                viewField8 = rowData.getString("view_field_8");
                                viewField9 = rowData.getString("view_field_9");
                                viewField10 = rowData.getString("view_field_10");
                                typeField1 = rowData.getString("type_field_1");
                                typeField2 = rowData.getString("type_field_2");
                                typeField3 = rowData.getString("type_field_3");
                                typeField4 = rowData.getString("type_field_4");
                                typeField5 = rowData.getString("type_field_5");
                                typeField6 = rowData.getString("type_field_6");
                                typeField7 = rowData.getString("type_field_7");
                                typeField8 = rowData.getString("type_field_8");
                                typeField9 = rowData.getString("type_field_9");
                                typeField10 = rowData.getString("type_field_10");
                                // The map keys repeat the JSON names, because getView and the
                                // adapter's field list look values up by these keys.
                                rowMap.put("field_1", historyField1);
                                rowMap.put("field_2", historyField2);
                                rowMap.put("field_3", historyField3);
                                rowMap.put("field_4", historyField4);
                                rowMap.put("field_5", historyField5);
                                rowMap.put("field_6", historyField6);
                                rowMap.put("field_7", historyField7);
                                rowMap.put("field_8", historyField8);
                                rowMap.put("field_9", historyField9);
                                rowMap.put("field_10", historyField10);
                                rowMap.put("status", historyStatus);
                                rowMap.put("view_field_1", viewField1);
                                rowMap.put("view_field_2", viewField2);
                                rowMap.put("view_field_3", viewField3);
                                rowMap.put("view_field_4", viewField4);
                                rowMap.put("view_field_5", viewField5);
                                rowMap.put("view_field_6", viewField6);
                                rowMap.put("view_field_7", viewField7);
                                rowMap.put("view_field_8", viewField8);
                                rowMap.put("view_field_9", viewField9);
                                rowMap.put("view_field_10", viewField10);
                                rowMap.put("type_field_1", typeField1);
                                rowMap.put("type_field_2", typeField2);
                                rowMap.put("type_field_3", typeField3);
                                rowMap.put("type_field_4", typeField4);
                                rowMap.put("type_field_5", typeField5);
                                rowMap.put("type_field_6", typeField6);
                                rowMap.put("type_field_7", typeField7);
                                rowMap.put("type_field_8", typeField8);
                                rowMap.put("type_field_9", typeField9);
                                rowMap.put("type_field_10", typeField10);
                                pageRows.add(rowMap);
                            }
                        }
                    } else {
                        errorMessage = json.getString("error");
                    }
                } catch (Exception exception) {
                    // Any parse or missing-key failure ends up here, and the exception's own
                    // message becomes the error text.
                    exception.printStackTrace();
                    errorMessage = exception.getMessage();
                }
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Making it non-cancellable stops the user from closing the spinner with back or an
            // outside touch while the page loads.
            progressDialog = new SpotsDialog(SoscanActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void param) {
            showHistory(param);
        }

        /**
         * Runs on the UI thread after loading. It closes the spinner first, then does nothing more
         * if the task was cancelled, as onDestroy does.
         */
        protected void showHistory(Void param) {
            super.onPostExecute(param);
            progressDialog.dismiss();

            if (!isCancelled()) {
                if (errorMessage.length() == 0) {
                    // An empty page: everything is marked loaded and the list is left as it is.
                    if (rowCountText == "0") {
                        allLoaded = true;
                        progressDialog.dismiss();
                    } else {
                        // pageRows belongs to this task alone, so each page's rows are added once.
                        historyRows.addAll(pageRows);
                        // Later pages keep the adapter, and the list its scroll position.
                        if (listAdapter != null) { listAdapter.notifyDataSetChanged(); return; }
                        // Only the first page with rows reaches this point. The from and to arrays
                        // are handed to the constructor, but each row is filled in by the getView
                        // override below.
                        String[] dataFields = new String[]{
                                "field_1",
                                "field_2",
                                "field_3",
                                "field_4",
                                "field_5",
                                "field_6",
                                "field_7",
                                "field_8",
                                "field_9",
                                "field_10",
                                "status",
                                "view_field_1",
                                "view_field_2",
                                "view_field_3",
                                "view_field_4",
                                "view_field_5",
                                "view_field_6",
                                "view_field_7",
                                "view_field_8",
                                "view_field_9",
                                "view_field_10"
                        };
                        int[] viewIds = new int[]{
                                R.id.field_1,
                                R.id.field_2,
                                R.id.field_3,
                                R.id.field_4,
                                R.id.field_5,
                                R.id.field_6,
                                R.id.field_7,
                                R.id.field_8,
                                R.id.field_9,
                                R.id.field_10,
                                R.id.status
                        };
                        // The first page builds the adapter over the whole historyRows, so the
                        // list shows every page loaded so far.
                        listAdapter = new SimpleAdapter(SoscanActivity.this, historyRows, R.layout.list_soscan, dataFields, viewIds) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // Reuses the recycled row when the list offers one; otherwise it
                                // inflates list_soscan with no parent.
                                View view = convertView;
                                if (view == null) {
                                    LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    view = vi.inflate(R.layout.list_soscan, null);
                                }
                                // getItem returns the map at this position in historyRows.
                                HashMap<String, String> map = (HashMap<String, String>) getItem(position);
                                // Indexed by field number 1..10; index 0 is unused
                                int[] viewIds = new int[]{
                                        R.id.field_1,
                                        R.id.field_1,
                                        R.id.field_2,
                                        R.id.field_3,
                                        R.id.field_4,
                                        R.id.field_5,
                                        R.id.field_6,
                                        R.id.field_7,
                                        R.id.field_8,
                                        R.id.field_9,
                                        R.id.field_10
                                };
                                // For each field number from 1 to 10, the switch loads that
                                // field's view flag, type and value, and the steps after it apply
                                // them to the matching TextView.
                                for (int key = 1; key < 11; key++ ) {
                                    switch (key) {
                                        case 1:
                                            currentViewFlag = map.get("view_field_1").toString();
                                            currentType = map.get("type_field_1").toString();
                                            currentValue = map.get("field_1").toString();
                                            break;
                                        case 2:
                                            currentViewFlag = map.get("view_field_2").toString();
                                            currentType = map.get("type_field_2").toString();
                                            currentValue = map.get("field_2").toString();
                                            break;
                                        case 3:
                                            currentViewFlag = map.get("view_field_3").toString();
                                            currentType = map.get("type_field_3").toString();
                                            currentValue = map.get("field_3").toString();
                                            break;
                                        case 4:
                                            currentViewFlag = map.get("view_field_4").toString();
                                            currentType = map.get("type_field_4").toString();
                                            currentValue = map.get("field_4").toString();
                                            break;
                                        case 5:
                                            currentViewFlag = map.get("view_field_5").toString();
                                            currentType = map.get("type_field_5").toString();
                                            currentValue = map.get("field_5").toString();
                                            break;
                                        case 6:
                                            currentViewFlag = map.get("view_field_6").toString();
                                            currentType = map.get("type_field_6").toString();
                                            currentValue = map.get("field_6").toString();
                                            break;
                                        case 7:
                                            currentViewFlag = map.get("view_field_7").toString();
                                            currentType = map.get("type_field_7").toString();
                                            currentValue = map.get("field_7").toString();
                                            break;
                                        case 8:
                                            currentViewFlag = map.get("view_field_8").toString();
                                            currentType = map.get("type_field_8").toString();
                                            currentValue = map.get("field_8").toString();
                                            break;
                                        case 9:
                                            currentViewFlag = map.get("view_field_9").toString();
                                            currentType = map.get("type_field_9").toString();
                                            currentValue = map.get("field_9").toString();
                                            break;
                                        case 10:
                                            currentViewFlag = map.get("view_field_10").toString();
                                            currentType = map.get("type_field_10").toString();
                                            currentValue = map.get("field_10").toString();
                                            break;
                                    }
                                    TextView field = (TextView) view.findViewById(viewIds[key]);
                                    // Flag "1" shows the field; any other flag hides it again
                                    // in a recycled row.
                                    if (currentViewFlag.equals("1")) {
                                        field.setVisibility(View.VISIBLE);
                                    } else {
                                        field.setVisibility(View.GONE);
                                    }
                                    // Type "2" parses the value as a number and shows it after "Rp
                                    // " with grouping and two decimals. For example, "1234567.5"
                                    // becomes "Rp 1,234,567.50" where the default locale groups
                                    // with commas; a non-numeric value makes Double.valueOf throw.
                                    if (currentType.equals("2")) {
                                        numberFormat = new DecimalFormat("#,###,###,##0.00");
                                        currentValue = "Rp " + numberFormat.format(Double.valueOf(currentValue));
                                    }
                                    // Type "3" passes the value to AppUtils.reformatDate with the
                                    // default locale and the pattern yyyy-MM-dd. Any other type is
                                    // shown as received.
                                    if (currentType.equals("3")) {
                                        currentValue = AppUtils.reformatDate(currentValue, Locale.getDefault(), "yyyy-MM-dd");
                                    }
                                    // Every field gets its text on each bind, so a recycled row
                                    // never keeps a value from another position.
                                    field.setText(currentValue);
                                }
                                ((TextView) view.findViewById(R.id.status)).setText(map.get("status").toString());
                                return view;
                            }
                        };
                        // From now on the list reads historyRows through this adapter, and later
                        // pages only call notifyDataSetChanged.
                        listView.setAdapter(listAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            }
                        });
                    }

                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The dialog shows the fixed error_occurred text. This local shadows the
                    // field, so the message collected in the background is not displayed.
                    String errorMessage = getResources().getString(R.string.error_occurred);
                    AlertDialog.Builder adb = new AlertDialog.Builder(SoscanActivity.this);
                    adb.setTitle(R.string.error);
                    adb.setMessage(errorMessage);
                    // Try again starts a fresh copy of this screen and finishes this one, so
                    // loading restarts from page 1 with all state reset.
                    adb.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(SoscanActivity.this, SoscanActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Close finishes the screen without retrying.
                    adb.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    adb.show();
                }
            }
        }

    }

    /**
     * Colors come from AppUtils: THEME2 fills the toolbar and TEXT1 colors the title.
     * setSupportActionBar has to run before getSupportActionBar, which returns null until an
     * action bar is set.
     */
    private void setupToolbar() {
        AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColorPrimary = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int themeColorSecondary = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        toolbar.setBackgroundColor(themeColorSecondary);
        toolbar.setTitleTextColor(textColorPrimary);
        toolbar.setTitle(R.string.soscan);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow closes this screen rather than navigating to a parent.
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
    protected void onDestroy() {
        // A page still loading is cancelled and its spinner closed, so neither touches this
        // screen once it is gone.
        historyTask.cancel(true);
        historyTask.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soscan);
        // Views are looked up before setupToolbar and the first load, because both of them use
        // these views.
        listView = (ListView) findViewById(android.R.id.list);
        addButton = (MyButton) findViewById(R.id.btnAdd);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        setupToolbar();
        // Page 1 loads at once, and its spinner blocks the screen until showHistory runs.
        historyTask = new HistoryLoadTask();
        historyTask.execute();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Don't take any action on scroll
            }

            // Asks for the next page when scrolling stops with the last row in view, until
            // allLoaded is set. For example, with 20 rows getCount is 20, and a load starts once
            // the last visible position reaches 19.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!allLoaded) {
                    int itemCount = listView.getCount();
                    if ((scrollState == SCROLL_STATE_IDLE) && (listView.getLastVisiblePosition() >= itemCount - 1)) {
                        // pageNumber is raised before the task starts, because loadHistory reads
                        // it in the background.
                        pageNumber = pageNumber + 1;
                        historyTask = new HistoryLoadTask();
                        historyTask.execute();
                }
                }
            }
        });
        // The add button opens SoscanformActivity on top of this screen, which stays in the back
        // stack.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SoscanActivity.this,SoscanformActivity.class);
                startActivity(intent);
            }
        });

    }
}
