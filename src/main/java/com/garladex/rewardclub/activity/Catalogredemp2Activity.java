/*
 * Lists the catalog items a member can redeem, one page at a time, with search, sort and filter. A
 * member accepts an item's terms before CatalogformActivity opens for it. onCreate reads the
 * search, sort and filter from the launching intent and starts a CatalogTask. That task calls the
 * getCataloglist service off the UI thread, parses the rows into pageRows, and then on the UI
 * thread appends them to items and binds the list. Scrolling to the end starts a task for the next
 * page, until a page comes back empty. Changing search, sort or filter, or retrying after an
 * error, restarts this activity with new extras, so paging and items start over.
 */
package com.garladex.rewardclub.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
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
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Catalogredemp2Activity extends ToolbarActivity {

    /**
     * Loads one page. onPreExecute shows the spinner, fetchCatalog runs in the background and
     * writes into pageRows and the activity's fields, and showResult reads those fields on the UI
     * thread. The fields belong to the activity, so each task sees the errorMessage and noDataFlag
     * left by the tasks before it.
     */
    private class CatalogTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and kept up until showResult or onDestroy dismisses it.
         */
        SpotsDialog progressDialog;
        /** This page's rows, added to items on the UI thread in showResult. */
        ArrayList<HashMap<String, String>> pageRows = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(Catalogredemp2Activity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchCatalog(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * Runs off the UI thread and touches no views. It only fills pageRows, errorMessage,
         * noDataFlag and cmsToc, which showResult reads afterwards, and it always returns null.
         */
        protected Void fetchCatalog(Void... params) {

            // The service takes name–value pairs. The auth and member ids come from stored
            // preferences, and page, search, sort and filter come from the activity fields. A
            // next-page call therefore repeats the same query with only the page raised.
            List<Pair> query = new ArrayList<Pair>();
            final String memberId = AppUtils.getPreference(Catalogredemp2Activity.this, "MEMBER_ID");
            final String authId = AppUtils.getPreference(Catalogredemp2Activity.this, "AUTH_ID");
            query.add(new Pair("auth_id", authId));
            query.add(new Pair("member_id", memberId));
            query.add(new Pair("page", pageNumber.toString()));
            query.add(new Pair("search", searchText));
            query.add(new Pair("sort", sortOrder));
            query.add(new Pair("filter", filterType));

            // hasError and response are read straight after construction, with no other call on
            // the object.
            SoapCall call = new SoapCall("getCataloglist", query);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String response = call.response;
                try {
                    JSONObject json = new JSONObject(response);
                    // Status "00" is success. Any other status puts the service's "error" text
                    // into errorMessage, which sends showResult to the error dialog.
                    if (json.getString("status").equals("00")) {
                        JSONArray catalogColumns = json.getJSONArray("catalogColumns");
                        // An empty array marks the end of the catalog. noDataFlag "0" makes
                        // showResult stop paging and show the no-data toast instead of adding
                        // rows.
                        if (catalogColumns.length() == 0) {
                            noDataFlag = "0";
                        } else {
                            for (int i = 0; i < catalogColumns.length(); i++) {
                                JSONObject c = catalogColumns.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();

                                // getString throws for a missing key, so one row lacking product,
                                // kode, reward, image or toc fails the whole page through the
                                // catch below. The kode value is stored under the map key "code",
                                // which the adapter and the click handler read.
                                String product = c.getString("product");
                                String code = c.getString("kode");
                                // Example: a reward of "1234567" becomes "1,234,567.00", and 12.5
                                // becomes "12.50", on any device, as CatalogformActivity parses it.
                                priceFormat = new DecimalFormat("#,###,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                String vpoint = c.getString("reward");
                                // A non-numeric reward throws here, and the catch below turns it
                                // into errorMessage. Rows already collected from this page are
                                // dropped, as showResult adds pageRows only on success.
                                String point = priceFormat.format(Double.parseDouble(vpoint));
                                String image = c.getString("image");
                                String toc = c.getString("toc");

                                map.put("product", product);
                                map.put("code", code);
                                map.put("toc",toc);
                                map.put("reward", point);
                                map.put("image", image);

                                // showResult appends these to items, which is never cleared,
                                // so each page adds to the earlier ones.
                                pageRows.add(map);

                            }
                        }

                        // Holds the general terms, shown for rows whose own toc is empty. Each
                        // successful response overwrites it, including one with no rows.
                        cmsToc = json.getString("cms_toc");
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
         * Runs on the UI thread from onPostExecute and picks one of three outcomes from what
         * fetchCatalog left. A non-empty errorMessage shows the error dialog, noDataFlag "0" shows
         * the end-of-data toast, and otherwise the page's rows are appended.
         */
        protected void showResult (Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (isCancelled()) {
                return;
            }

            // errorMessage is only ever assigned failure text in this class and is never set back
            // to empty. Once a failure is recorded, this test fails for every later page.
            if (errorMessage.length() == 0) {
                // fetchCatalog sets noDataFlag only to "0" and never resets it. Setting noMoreData
                // here stops the scroll listener from requesting more pages.
                if(noDataFlag == "0") {
                    noMoreData = true;
                    progressDialog.dismiss();
                    Toast.makeText(Catalogredemp2Activity.this, R.string.no_data, Toast.LENGTH_LONG).show();
                }else{
                    items.addAll(pageRows);
                    // Later pages keep the adapter, and the list its scroll position.
                    if (adapter != null) { adapter.notifyDataSetChanged(); return; }
                    String[] from = {"product", "code", "reward", "image", "toc"};
                    int[] to = {R.id.product, R.id.code, R.id.reward, R.id.catalog_image, R.id.toc};
                    // The first page builds the adapter over the whole items list.
                    adapter = new SimpleAdapter(Catalogredemp2Activity.this, items, R.layout.list_catalog2, from, to) {

                        // Replaces SimpleAdapter's own binding. A given convertView is reused, and
                        // each of the five values is set by hand, the image loaded by Picasso from
                        // the row's "image" URL.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            if (convertView == null) {
                                LayoutInflater inflater = ((LayoutInflater) Catalogredemp2Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                                convertView = inflater.inflate(R.layout.list_catalog2, null);
                            }

                            // The position indexes items, which holds the rows of every page
                            // appended so far.
                            HashMap<String, String> data = (HashMap<String, String>) getItem(position);

                            TextView product = convertView.findViewById(R.id.product);
                            TextView code = convertView.findViewById(R.id.code);
                            TextView reward = convertView.findViewById(R.id.reward);
                            TextView toc = convertView.findViewById(R.id.toc);
                            ImageView image = convertView.findViewById(R.id.catalog_image);

                            product.setText(data.get("product").toString());
                            code.setText(data.get("code").toString());
                            reward.setText(data.get("reward").toString());
                            toc.setText(data.get("toc").toString());
                            Picasso.with(getApplicationContext()).load(data.get("image").toString()).into(image);

                            return convertView;
                        }
                    };
                    catalogList.setAdapter(adapter);

                    //set dialog on list click
                    catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The tapped row's values are read back from its TextViews, so
                            // rewardPoint holds the formatted text, for example "1,234,567.00",
                            // not the raw reward. They go into fields so the agree button's
                            // listener can read them later.
                            tocText = ((TextView) view.findViewById(R.id.toc)).getText().toString();
                            productCode = ((TextView) view.findViewById(R.id.code)).getText().toString();
                            rewardPoint = ((TextView) view.findViewById(R.id.reward)).getText().toString();

                            // Each tap inflates a new dialog view and rebinds the shared dialog
                            // fields to it. closeIcon is also rebound by the filter dialog in the
                            // same way.
                            View view1 = getLayoutInflater().inflate(R.layout.toc_dialog, null, false);
                            closeIcon = view1.findViewById(R.id.close);
                            agreeButton = view1.findViewById(R.id.btnAgree);
                            closeTocButton = view1.findViewById(R.id.btnClose);
                            tocWebView = view1.findViewById(R.id.wvToc);

                            AlertDialog.Builder builder = new AlertDialog.Builder(Catalogredemp2Activity.this);
                            builder.setView(view1);
                            // Not cancelable, so this dialog closes only through the close icon,
                            // the close button, or agree with a non-empty code.
                            builder.setCancelable(false);
                            final AlertDialog dialog = builder.create();

                            // A row with an empty toc shows the cms_toc terms from the most
                            // recently loaded page instead.
                            if(tocText.equals("")){
                                // Loaded with no base URL, so a % or # in the HTML is shown as
                                // written rather than read as URL syntax.
                                tocWebView.loadDataWithBaseURL(null, cmsToc, "text/html", "UTF-8", null);
                            }else{
                                tocWebView.loadDataWithBaseURL(null, tocText, "text/html", "UTF-8", null);
                            }

                            closeIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            agreeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // An empty code only shows a toast and leaves the dialog open.
                                    // Otherwise CatalogformActivity receives the code and the
                                    // formatted point text, and the dialog closes.
                                    if(productCode.equals("")){
                                        Toast.makeText(Catalogredemp2Activity.this, "Empty", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Intent intent = new Intent(getApplicationContext(), CatalogformActivity.class);
                                        intent.putExtra("code", productCode);
                                        intent.putExtra("point", rewardPoint);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }
                            });

                            closeTocButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    });

                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Try again restarts this activity with the same search, sort and filter, so
                // loading begins again at page 1 with an empty list. Close just finishes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(Catalogredemp2Activity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(errorMessage);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        Intent intent = new Intent(Catalogredemp2Activity.this, Catalogredemp2Activity.class);
                        intent.putExtra("search", searchText);
                        intent.putExtra("sort", sortOrder);
                        intent.putExtra("filter", filterType);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Besides the views bound in onCreate, these hold views of the terms and filter dialogs. They
     * are rebound each time one of those dialogs is built, so they point at the latest dialog.
     */
    ImageView listIcon, filterIcon, catalogImage, closeIcon;
    EditText searchInput;
    LinearLayout catalogLayout, filterLine1, filterLine2;
    RadioGroup pointGroup, productGroup;
    MyButton saveButton, agreeButton, closeTocButton;
    WebView tocWebView;

    private Toolbar toolbar;

    /**
     * Replaced by a new task on each scroll load, so it always refers to the latest page's task.
     */
    private CatalogTask catalogTask;

    /**
     * Shared with CatalogTask. fetchCatalog writes failure text here, and showResult treats empty
     * as success.
     */
    private String errorMessage = "";
    /**
     * The page number sent to the service, starting at 1. The scroll listener raises it by one
     * before each further load.
     */
    private Integer pageNumber = 1;

    ListView catalogList;
    String cmsToc;
    SimpleAdapter adapter;
    /**
     * A raw list holding the HashMap rows of all pages loaded. The adapter is built over this same
     * list, so appending and then calling notifyDataSetChanged shows the new rows.
     */
    ArrayList items = new ArrayList<>();
    /**
     * Rebuilt for each row inside fetchCatalog.
     */
    NumberFormat priceFormat;
    /**
     * onCreate overwrites the search, sort and filter defaults with the intent's extras, and
     * getStringExtra gives null for an absent extra. sortOrder "Highest" or "Lowest" and
     * filterType "", "Voucher" or "Catalog" match the filter dialog's radio buttons. tocText,
     * productCode and rewardPoint hold the last tapped row.
     */
    String searchText = "", sortOrder = "Highest", filterType = "", noDataFlag, tocText = "", productCode, rewardPoint;
    /**
     * Set after an empty page. From then on the scroll listener requests nothing more.
     */
    boolean noMoreData = false;

    /**
     * Colors the toolbar from the theme, with a THEME2 background and a TEXT1 title. The up arrow
     * goes to MemberActivity with "from" set to "catalog", the same as back.
     */
    private void setupToolbar () {
        int theme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textTheme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textTheme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        toolbar.setBackgroundColor(theme2Color);
        toolbar.setTitleTextColor(textTheme1Color);
        toolbar.setTitle(R.string.catalog_redemption);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                intent.putExtra("from", "catalog");
                startActivity(intent);
                finish();
            }
        });
    }

    //sort and filter colors
    private void setupFilterColors(){
        // Must run after filterLine1 and filterLine2 are bound to the current filter dialog's
        // views, as the filter click handler does before calling it.
        int theme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textTheme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textTheme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        filterLine1.setBackgroundColor(theme2Color);
        filterLine2.setBackgroundColor(theme2Color);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        intent.putExtra("from", "catalog");
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A page still loading is cancelled and its spinner closed, so neither touches this
        // screen once it is gone.
        catalogTask.cancel(true);
        catalogTask.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Binds the views, reads search, sort and filter from the intent, hooks paging to scrolling,
     * and starts the first page. It then builds the toolbar and the click handlers. onDestroy
     * relies on catalogTask having been set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalogredemp2);

        toolbar = findViewById(R.id.toolbar);
        listIcon = findViewById(R.id.ivList);
        filterIcon = findViewById(R.id.ivFilter);
        searchInput = findViewById(R.id.inputSearch);
        catalogLayout = findViewById(R.id.linearLayoutCatalog);
        catalogImage = findViewById(R.id.catalog_image);

        //initiate listview
        catalogList = findViewById(android.R.id.list);

        //initiate intent
        Intent intent = getIntent();
        //initiate search, sort and filter
        searchText = intent.getStringExtra("search");
        sortOrder = intent.getStringExtra("sort");
        filterType = intent.getStringExtra("filter");

        // Shows the current search so the member can edit it and tap the field to search again.
        searchInput.setText(searchText);

        catalogList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Once an empty page has arrived, scrolling never starts another load.
                if (noMoreData) {
                    return;
                }

                // load the next page once the list stops at its last item
                int itemCount = catalogList.getCount();
                // Example: after a first page of 10 rows the count is 10, so stopping with
                // position 9 visible gives 9 >= 9 and page 2 is requested. Stopping with only
                // position 8 visible requests nothing.
                if (i == SCROLL_STATE_IDLE && catalogList.getLastVisiblePosition() >= itemCount - 1) {
                    // Raised before the task starts because fetchCatalog reads pageNumber when it
                    // builds the query.
                    pageNumber += 1;
                    catalogTask = new CatalogTask();
                    catalogTask.execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The first page load. catalogTask keeps the latest page's task, which onDestroy cancels.
        catalogTask = new CatalogTask();
        catalogTask.execute();

        setupToolbar();
        //list icon clicked
        listIcon.setOnClickListener(new View.OnClickListener() {
            int clickCount = 0;
            @Override
            public void onClick(View view) {
                // Reopens the catalog, keeping the current search, sort and filter.
                Intent intent = new Intent(Catalogredemp2Activity.this, Catalogredemp2Activity.class);
                intent.putExtra("search", searchText);
                intent.putExtra("sort", sortOrder);
                intent.putExtra("filter", filterType);
                startActivity(intent);
                finish();

            }
        });

        // A tap on the field itself, not a keyboard action, reloads the catalog with the typed
        // text, keeping the current sort and filter.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText = searchInput.getText().toString();
                Intent intent = new Intent(getApplicationContext(), Catalogredemp2Activity.class);
                intent.putExtra("search", searchText);
                intent.putExtra("sort", sortOrder);
                intent.putExtra("filter", filterType);
                startActivity(intent);
                finish();
            }
        });

        //sort and filter
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog view is inflated on each tap. Its radio groups are preset from the
                // current sortOrder and filterType.
                View view1 = getLayoutInflater().inflate(R.layout.catalogfilter_dialog, null, false);
                pointGroup = view1.findViewById(R.id.rgPoint);
                productGroup = view1.findViewById(R.id.rgProduct);

                //check the current sort option
                if (sortOrder.equals("Highest")) {
                    // The presets are checked before the listeners below are attached, so they do
                    // not rewrite sortOrder or filterType. A sortOrder matching neither value
                    // leaves no point button checked.
                    pointGroup.check(R.id.rbHp);
                } else if (sortOrder.equals("Lowest")) {
                    pointGroup.check(R.id.rbLp);
                }
                //check the current product filter option
                if (filterType.equals("")) {
                    productGroup.check(R.id.rbAll);
                } else if (filterType.equals("Voucher")) {
                    productGroup.check(R.id.rbVoucher);
                } else if (filterType.equals("Catalog")) {
                    productGroup.check(R.id.rbNonvoucher);
                }

                filterLine1 = view1.findViewById(R.id.line1);
                filterLine2 = view1.findViewById(R.id.line2);
                closeIcon = view1.findViewById(R.id.close);
                saveButton = view1.findViewById(R.id.btnSave);

                setupFilterColors();

                AlertDialog.Builder builder = new AlertDialog.Builder(Catalogredemp2Activity.this);
                builder.setView(view1);
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();

                closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                //point group choice
                pointGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Maps the checked button's position in the group, not its id: 0 gives
                        // "Highest", 1 gives "Lowest", and any other index gives "". The field
                        // changes at once, before save, so a choice kept after closing with the
                        // close icon still goes into later reloads from the list icon or the
                        // search field.
                        int index = pointGroup.indexOfChild(view1.findViewById(i));

                        switch (index) {
                            case 0:
                                sortOrder = "Highest";
                                break;
                            case 1:
                                sortOrder = "Lowest";
                                break;
                            default:
                                sortOrder = "";
                                break;
                        }
                    }
                });

                //product group choice
                productGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Position 0 is all products (""), 1 is "Voucher" and 2 is "Catalog". Any
                        // other index falls back to "".
                        int index = productGroup.indexOfChild(view1.findViewById(i));

                        switch (index) {
                            case 0:
                                filterType = "";
                                break;
                            case 1:
                                filterType = "Voucher";
                                break;
                            case 2:
                                filterType = "Catalog";
                                break;
                            default:
                                filterType = "";
                                break;
                        }
                    }
                });

                // Save reloads with an empty search, so applying sort or filter clears the search
                // text. The current sortOrder and filterType are passed on.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), Catalogredemp2Activity.class);
                        intent.putExtra("search", "");
                        intent.putExtra("sort", sortOrder);
                        intent.putExtra("filter", filterType);
                        startActivity(intent);
                        finish();
                    }
                });

                dialog.show();

            }
        });

    }
}
