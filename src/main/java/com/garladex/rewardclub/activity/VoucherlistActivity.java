/*
 * Shows a paged, searchable list of vouchers for one category, fetched through the SOAP operation
 * getMerchantlist. onCreate reads the category id, name and search text from the launching intent
 * and starts a LoadVouchersTask. Scrolling to the last row while idle raises pageNumber and starts
 * another task. Each task shows a spinner, collects one page of rows off the UI thread, then on
 * the UI thread appends them to the shared vouchers list behind a single SimpleAdapter. Tapping a
 * row opens a terms dialog whose agree button opens VoucherdetailActivity, while searching or
 * retrying restarts this activity with new extras instead of reloading in place.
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
import android.widget.ListView;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherlistActivity extends ToolbarActivity {

    private Toolbar toolbar;    //mengatur toolbar
    /**
     * Holds only the most recently started task, since each page load replaces it, so onDestroy
     * can reach that task alone.
     */
    private LoadVouchersTask loadTask;  //mengatur isi voucher

    /**
     * emptyMarker is set to "0" by fetchVouchers when a page has no rows and is not reset anywhere
     * here, so once an empty page is seen, showResult treats every later page as empty. cmsToc is
     * overwritten by each successful response and serves as the fallback terms text.
     */
    String emptyMarker, voucherCode, categoryId, categoryName, selectedImage,cmsToc,selectedToc = "",
            imageUrl, searchText = "";
    /**
     * Rebuilt for every row in fetchVouchers and used only there to format the reward amount.
     */
    NumberFormat priceFormat;
    ListView listView;
    WebView tocWebView;
    ImageView tocCloseIcon;
    EditText searchInput;
    MyButton tocCloseButton, agreeButton;
    SimpleAdapter listAdapter;
    /**
     * Empty means the fetch found no problem. fetchVouchers fills it from the SOAP error, the
     * server's error field or an exception message, and showResult uses it only to choose the
     * error branch.
     */
    private String errorMessage = "";

    /**
     * Rows from every page loaded so far, in load order. The adapter is built over this same list,
     * so appending to it and calling notifyDataSetChanged shows new rows without rebuilding
     * anything.
     */
    ArrayList vouchers = new ArrayList();
    /**
     * Starts at 1, is raised before each further load, and is sent to the server as the "page"
     * string.
     */
    private Integer pageNumber = 1;
    /**
     * Set when a page comes back empty, after which the scroll listener stops requesting pages.
     */
    boolean noMoreData = false;     //cek more data

    //mengatur toolbar mulai dari warna toolbar dan teks, kemudian mengatur kembali fungsi untuk navigaitng ke epoint activity
    private void setupToolbar() {
        AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);     //mendapatkan warna sesuai text
        int toolbarColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);    //mendapatkan warna sesuai theme color
        AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        toolbar.setBackgroundColor(toolbarColor);     //mengatur warna backgorund toolbar
        toolbar.setTitleTextColor(textColor);      //mengatur warna teks
        toolbar.setTitle(categoryName);     //judul toolbar sesuai nama kategori
        // The toolbar must be installed as the action bar before getSupportActionBar is used, or
        // there is no action bar to show the up arrow on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow does not simply pop back. It starts EpointActivity and finishes this
        // screen, so up always lands there whatever opened this list.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(VoucherlistActivity.this.getApplicationContext(), EpointActivity.class);
                VoucherlistActivity.this.startActivity(intent);
                VoucherlistActivity.this.finish();
            }
        });
    }

    //mengatur ketika diklik navigasi back
    public void onBackPressed() {
        // Back takes the same route as the up arrow: it opens EpointActivity and closes this list.
        startActivity(new Intent(getApplicationContext(), EpointActivity.class));
        finish();
        super.onBackPressed();
    }

    // A page still loading is cancelled and its spinner closed, so neither touches this screen
    // once it is gone.
    @Override
    protected void onDestroy() {
        loadTask.cancel(true);
        loadTask.progressDialog.dismiss();
        super.onDestroy();
    }

    //fungsi untuk mengatur activity voucherlist
    //fungsi ini akan menghandle ketika activity voucherlist dibuka
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucherlist);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        listView = (ListView)findViewById(android.R.id.list);
        searchInput = ((EditText)findViewById(R.id.inputSearch));
        Intent intent = getIntent();
        categoryId = intent.getStringExtra("categoryid");
        // The search text comes from the intent, so a search restart (see the search field's click
        // handler) carries the typed words into the new instance.
        searchText = intent.getStringExtra("search");
        categoryName = intent.getStringExtra("categoryname");
        // Must follow reading the extras, because the toolbar title is taken from categoryName.
        setupToolbar();
        searchInput.setText(searchText);
        // The first task loads page 1. Later pages are started only by the scroll listener below.
        loadTask = new LoadVouchersTask();
        loadTask.execute(new Void[0]);  //mengeksekusi list voucher

        //mengatur list view
        //jika guliran berhenti di item terakhir maka halaman berikutnya dari list voucher diambil
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (!noMoreData) {
                    int count = VoucherlistActivity.this.listView.getCount();
                    // The next page is fetched only once scrolling has stopped and the last row is
                    // visible. For example, with 20 rows the count is 20, so a last visible
                    // position of 19 (19 >= 19) requests page 2.
                    if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (VoucherlistActivity.this.listView.getLastVisiblePosition() >= count - 1))
                    {
                        // pageNumber is raised before the task starts because fetchVouchers reads
                        // it when it builds its request.
                        pageNumber = pageNumber + 1;
                        loadTask = new LoadVouchersTask();
                        loadTask.execute(new Void[0]);
                    }
                }
            }
        });
        // Search runs on a click, not on text changes. It restarts this activity with the typed
        // text, so the new instance starts again from page 1 with an empty voucher list.
        searchInput.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                searchText = VoucherlistActivity.this.searchInput.getText().toString();
                Intent intent = new Intent(VoucherlistActivity.this.getApplicationContext(), VoucherlistActivity.class);
                intent.putExtra("categoryid", categoryId);
                intent.putExtra("search", searchText);
                intent.putExtra("categoryname", categoryName);
                startActivity(intent);
                finish();
            }
        });
    }

    //list voucher
    private class LoadVouchersTask extends AsyncTask
    {
        /**
         * Created and shown in onPreExecute, which runs within execute on the UI thread, so it
         * exists by the time onDestroy or showResult dismisses it.
         */
        SpotsDialog progressDialog;
        /** This page's vouchers, added to vouchers on the UI thread in showResult. */
        ArrayList pageRows = new ArrayList();

        private LoadVouchersTask() {}
        /**
         * Runs off the UI thread. It sends the stored MEMBER_ID and AUTH_ID together with the
         * current page, category and search text. Results are collected in pageRows, which
         * showResult appends to vouchers, so each page adds to the earlier pages.
         */
        protected Void fetchVouchers(Void... voids) {
            // Request parameters are name/value pairs, and every value is sent as a string,
            // including the page number.
            List params = new ArrayList();
            String mid = AppUtils.getPreference(VoucherlistActivity.this, "MEMBER_ID");
            String aid = AppUtils.getPreference(VoucherlistActivity.this, "AUTH_ID");
            params.add(new Pair("auth_id", aid));
            params.add(new Pair("member_id", mid));
            params.add(new Pair("page", pageNumber.toString()));
            params.add(new Pair("category", categoryId));
            params.add(new Pair("search", VoucherlistActivity.this.searchText));
            // The result is read right after construction through hasError, errorMessage and
            // response.
            SoapCall soapCall = new SoapCall( "getMerchantlist", params);

            JSONArray jsonArray;
            JSONObject jsonObject;
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                 String jsonResponse = soapCall.response;
                try
                {
                    jsonObject = new JSONObject(jsonResponse);
                    // Status "00" means success. Any other status takes the server's error text
                    // instead, and the page adds no rows.
                    if (jsonObject.getString("status").equals("00"))
                    {
                        jsonArray = jsonObject.getJSONArray("merchantColumns");
                        // An empty merchantColumns array sets the marker and adds nothing, which
                        // showResult reads as the end of the data.
                        if (jsonArray.length() == 0) {
                            VoucherlistActivity.this.emptyMarker = "0";
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject vchObject = jsonArray.getJSONObject(i);
                                HashMap hashMap = new HashMap();
                                hashMap.put("product", vchObject.getString("product"));
                                // With this pattern, a reward of "1500" becomes "1,500.00" and
                                // "1234567.891" becomes "1,234,567.89": grouping is in threes with
                                // exactly two decimals.
                                VoucherlistActivity.this.priceFormat = new DecimalFormat("#,###,##0.00");
                                String  vAmount = vchObject.getString("reward");
                                // A non-numeric reward makes parseDouble throw. The exception is
                                // caught below, errorMessage is set, and showResult then ignores
                                // the rows already gathered in pageRows.
                                String vFormat = VoucherlistActivity.this.priceFormat.format(Double.parseDouble(vAmount));
                                // These activity fields are overwritten for each row, so after the
                                // loop they hold the last row's values. The click handler reads
                                // the code and image back from the tapped row instead.
                                VoucherlistActivity.this.imageUrl = vchObject.getString("image");
                                VoucherlistActivity.this.voucherCode = vchObject.getString("kode");
                                hashMap.put("reward", vFormat);
                                hashMap.put("image", imageUrl);
                                hashMap.put("kode", VoucherlistActivity.this.voucherCode);
                                hashMap.put("toc", vchObject.getString("toc"));
                                pageRows.add(hashMap);
                            }
                        }
                        // Read after the rows. A response without cms_toc throws here and turns
                        // the whole page into an error even though its rows were parsed.
                        cmsToc = jsonObject.getString("cms_toc");
                    } else {
                        errorMessage = jsonObject.getString("error");
                    }
                } catch (Exception e) {
                         e.printStackTrace();
                         errorMessage = e.getMessage();
                }
            }
            // Nothing is returned. Results travel to showResult through pageRows and the
            // activity's fields.
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            // The spinner is closed first so it disappears on the empty, success and error paths
            // alike.
            progressDialog.dismiss();
            if (!isCancelled()) {
                if (VoucherlistActivity.this.errorMessage.length() == 0) {
                    // Both this "0" and the one assigned in fetchVouchers are string literals,
                    // which Java interns, so the reference comparison matches whenever the marker
                    // was set.
                    if (emptyMarker == "0")
                    {
                        // An empty page ends paging. If it is the first page, no adapter is ever
                        // set and only the toast appears.
                        noMoreData = true;
                        progressDialog.dismiss();
                        Toast.makeText(VoucherlistActivity.this, R.string.no_data, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The page's rows join the earlier ones before either branch below, so
                        // both a new adapter and an existing one see them.
                        vouchers.addAll(pageRows);
                        // Later pages keep the adapter, and the list its scroll position.
                        if (listAdapter != null) { listAdapter.notifyDataSetChanged(); return; }
                        String[] from = { "product", "reward", "image", "kode", "toc" };
                        // The first successful page builds the adapter over the whole vouchers
                        // list, so the list shows every page loaded so far, not just the latest
                        // one.
                        listAdapter = new SimpleAdapter(VoucherlistActivity.this, vouchers, R.layout.list_merchant, from, new int[] { R.id.product, R.id.reward, R.id.voucher_image, R.id.kode, R.id.toc }) {
                            // Overriding getView means rows are bound here rather than through the
                            // from/to mapping. convertView is reused when the list offers one, and
                            // a fresh row is inflated otherwise.
                            public View getView(int position, View convertView, ViewGroup parent)
                            {
                                View itemView = convertView;
                                if (convertView == null) {
                                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    itemView = inflater.inflate(R.layout.list_merchant, null);
                                }

                                HashMap<?, ?> hashMap = (HashMap)getItem(position);
                                TextView productText = (TextView)itemView.findViewById(R.id.product);
                                TextView rewardText = (TextView)itemView.findViewById(R.id.reward);
                                TextView kodeText = (TextView)itemView.findViewById(R.id.kode);
                                // The image URL is also written into a text view so the click
                                // handler can read it back from the row itself.
                                TextView imageText = (TextView)itemView.findViewById(R.id.image);
                                TextView tocText = (TextView)itemView.findViewById(R.id.toc);
                                ImageView voucherImage = (ImageView)itemView.findViewById(R.id.voucher_image);
                                productText.setText(hashMap.get("product").toString());
                                rewardText.setText(hashMap.get("reward").toString());
                                kodeText.setText(hashMap.get("kode").toString());
                                imageText.setText(hashMap.get("image").toString());
                                tocText.setText(hashMap.get("toc").toString());
                                // Picasso loads the image asynchronously and replaces any earlier
                                // request aimed at the same recycled ImageView.
                                Picasso.with(VoucherlistActivity.this.getApplicationContext()).load(hashMap.get("image").toString()).into(voucherImage);
                                return itemView;
                            }
                        };
                        listView.setAdapter(listAdapter);
                        // The handler is attached once with the adapter, and it takes its values
                        // from the clicked row's text views rather than from vouchers.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
                            {
                                selectedToc = ((TextView)itemView.findViewById(R.id.toc)).getText().toString();
                                voucherCode = ((TextView)itemView.findViewById(R.id.kode)).getText().toString();
                                selectedImage = ((TextView)itemView.findViewById(R.id.image)).getText().toString();
                                View dialogView = VoucherlistActivity.this.getLayoutInflater().inflate(R.layout.toc_dialog, null, false);
                                tocCloseIcon = ((ImageView)dialogView.findViewById(R.id.close));
                                agreeButton = ((MyButton)dialogView.findViewById(R.id.btnAgree));
                                tocCloseButton = ((MyButton)dialogView.findViewById(R.id.btnClose));
                                tocWebView = ((WebView)dialogView.findViewById(R.id.wvToc));
                                AlertDialog.Builder builder = new AlertDialog.Builder(VoucherlistActivity.this);
                                builder.setView(dialogView);
                                // The dialog is not cancelable, so only the close icon, the close
                                // button or agree dismisses it.
                                builder.setCancelable(false);
                                final AlertDialog dialog = builder.create();
                                // A voucher with an empty toc falls back to the category-wide
                                // cms_toc text from the last response.
                                // No base URL, so a % or # in the HTML is shown as written.
                                if (selectedToc.equals("")) {
                                    tocWebView.loadDataWithBaseURL(null, cmsToc, "text/html", "UTF-8", null);
                                } else {
                                    tocWebView.loadDataWithBaseURL(null, selectedToc, "text/html", "UTF-8", null);
                                }
                                tocCloseIcon.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                agreeButton.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        // Agree opens the detail screen without finishing this
                                        // one, so returning from it comes back to this list. The
                                        // voucher code travels as "code" and the image URL as
                                        // "strimage".
                                        Intent intent = new Intent(VoucherlistActivity.this, VoucherdetailActivity.class);
                                        intent.putExtra("categoryid", categoryId);
                                        intent.putExtra("code", voucherCode);
                                        intent.putExtra("strimage", selectedImage);
                                        intent.putExtra("categoryname", categoryName);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                                tocCloseButton.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }

                        });
                    }
                } else {
                    if ((progressDialog != null) && (progressDialog.isShowing())) {
                        progressDialog.dismiss();
                    }
                    // The user sees a generic message, and the collected errorMessage only decides
                    // that this branch runs.
                    String message = getResources().getString(R.string.error_occurred);
                    AlertDialog.Builder builder = new AlertDialog.Builder(VoucherlistActivity.this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(message);
                    // Try again restarts this activity from page 1 with an empty search, so any
                    // search text in use is dropped.
                    builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(VoucherlistActivity.this, VoucherlistActivity.class);
                            intent.putExtra("categoryid", categoryId);
                            intent.putExtra("search", "");
                            intent.putExtra("categoryname", categoryName);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Close finishes the list, returning to whatever screen lies beneath it.
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(VoucherlistActivity.this);
            // The spinner cannot be dismissed by the user, so it stays until showResult or
            // onDestroy closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Bridges the raw AsyncTask to the typed method. Both execute calls pass new Void[0], so
         * the array really is a Void[] and the cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchVouchers((Void[]) params);
        }

        /**
         * Runs on the UI thread and hands the null result to showResult, which does the actual
         * work.
         */
        @Override
        protected void onPostExecute(Object result) {
            showResult((Void)result);
        }
    }
}
