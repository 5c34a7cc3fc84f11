/*
 * Shows a paged list of news items with endless scrolling. onActivityCreated starts a NewsLoadTask
 * for page 1. Each time scrolling comes to rest at the last row, the scroll listener increments
 * pageNumber and starts a new task, unless endReached is set. Each task shows a blocking spinner,
 * then sends a getNews SOAP request with the stored auth and member ids on a worker thread and
 * parses the JSON reply into row maps. Back on the UI thread it appends those rows to the shared
 * newsItems list. The adapter and the item click listener are built only on the first successful
 * load, and each later page just notifies the adapter. A non-empty page sets noMoreNews, and an
 * empty page stops further loading, while any error opens a dialog that either reloads the news
 * screen or closes it.
 */
package com.garladex.rewardclub.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.ContentActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends ListFragment {
    ListView newsList;
    SimpleAdapter newsAdapter;

    /**
     * These are scratch values overwritten for each row in loadNews; the data that lasts lives in
     * the row maps.
     */
    private String newsTitle, newsContent, newsDate, newsImage;
    /**
     * These are filled by the item click listener from the tapped row's text views just before
     * ContentActivity is started.
     */
    private String selectedTitle, selectedContent, selectedImage;
    /**
     * noMoreNews stays null until an empty page sets it to "0". An empty errorMessage means no
     * error has been recorded.
     */
    private String noMoreNews, errorMessage = "";
    private NewsLoadTask newsTask;
    /**
     * This is set once a page comes back empty, and from then on the scroll listener starts no
     * more loads.
     */
    boolean endReached = false;
    /**
     * The first task requests page 1, and the scroll listener adds one before each later task, so
     * the second load asks for page 2.
     */
    private Integer pageNumber = 1;

    /**
     * Holds rows from all loaded pages. The first successful load sets the adapter over this list;
     * each later page is added to it and the adapter notified, so earlier pages stay listed.
     */
    ArrayList newsItems = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myfragmentView = inflater.inflate(R.layout.fragment_news, container, false);

        // ListFragment expects its list to carry the id android.R.id.list, which lets
        // setListAdapter reach this view.
        newsList = (ListView) myfragmentView.findViewById(android.R.id.list);
        newsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!endReached) {
                    int totalItemCount = newsList.getCount();

                    // Example: with 10 rows, totalItemCount is 10, so the last visible position 9
                    // meets 9 >= 9 and, once the list goes idle, page 2 is requested.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && newsList.getLastVisiblePosition() >= (totalItemCount - 1)) {
                        // load the next page once scrolling stops at the bottom
                        pageNumber = pageNumber + 1;
                        // A fresh task is started each time and kept in newsTask, which
                        // onDestroyView cancels.
                        newsTask = new NewsLoadTask();
                        newsTask.execute();
                    }
                }
            }

            // This is left empty because loading is triggered only when scrolling stops, not on
            // every scroll frame.
            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount,
                                 int totalCount) {

            }


        });
        return myfragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first page loads here, where getActivity is available for the spinner and the
        // preference reads.
        newsTask = new NewsLoadTask();
        newsTask.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page that arrives after the view is gone must not touch the detached fragment; its
        // spinner goes with the view.
        newsTask.cancel(true);
        newsTask.loadingDialog.dismiss();
    }

    /**
     * AsyncTask instances can execute only once, so every page gets a new instance of this task.
     */
    private class NewsLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The spinner is created in onPreExecute and made non-cancelable, so the user cannot
         * dismiss it while a page is loading.
         */
        SpotsDialog loadingDialog;
        /**
         * This page's rows. They are added to newsItems on the UI thread, in showResult.
         */
        ArrayList pageRows = new ArrayList();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new SpotsDialog(getActivity());
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        /**
         * Runs on the background thread through doInBackground. Results go only into fields
         * (pageRows, noMoreNews, errorMessage), which showResult reads on the UI thread.
         */
        protected Void loadNews(Void... params) {

            // Request the current page of news
            List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();

            // These preferences identify the member. They are sent with the page number as the
            // three request parameters.
            String memberId = AppUtils.getPreference(getActivity(), "MEMBER_ID");
            String authId = AppUtils.getPreference(getActivity(), "AUTH_ID");

            requestParams.add(new Pair("auth_id", authId));
            requestParams.add(new Pair("member_id", memberId));
            requestParams.add(new Pair("page", pageNumber.toString()));

            // SoapCall reports its outcome through hasError, response and errorMessage, which are
            // read just below.
            SoapCall soapCall = new SoapCall ("getNews", requestParams);

            if (!soapCall.hasError) {
                String news = soapCall.response;
                try {
                    JSONObject jObject = new JSONObject (news);
                    // "00" marks success. With any other status, the reply's "error" string
                    // becomes errorMessage.
                    if (jObject.getString("status").equals("00")){
                        JSONArray listArray=jObject.getJSONArray("news");

                        // An empty news array marks the end of the list, and no rows are added for
                        // this page.
                        if (listArray.length() == 0) {
                            noMoreNews = "0";
                        }
                        else {
                            for (int i = 0; i < listArray.length(); i++) {
                                JSONObject newsJson = listArray.getJSONObject(i);
                                HashMap <String,String> itemNews = new HashMap<String,String>();

                                newsTitle = newsJson.getString("title");
                                newsDate = newsJson.getString("newsdate");
                                newsContent = newsJson.getString("news");
                                newsImage = newsJson.getString("image");

                                // "img" and "image" both get the image string. The adapter shows
                                // "img" as text and loads "image" as the picture, and the date is
                                // stored under "tgl".
                                itemNews.put("title", newsTitle);
                                itemNews.put("news", newsContent);
                                itemNews.put("image", newsImage);
                                itemNews.put("img", newsImage);
                                itemNews.put("tgl", newsDate);

                                pageRows.add(itemNews);
                            }
                        }
                    } else {
                        errorMessage = jObject.getString("error");
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                }
            } else {
                errorMessage = soapCall.errorMessage;
            }

            return null;
        }

        protected void showResult(Void voids) {
            super.onPostExecute(voids);

            // UI
            loadingDialog.dismiss();

            // Nothing is touched if the task was cancelled, as onDestroyView does when the view
            // goes away.
            if (!isCancelled()) {
                if (errorMessage.length() == 0) {

                    // noMoreNews is set to "0" in loadNews for an empty page.
                    if (noMoreNews == "0") {
                        endReached = true;
                        loadingDialog.dismiss();
                    }
                    else {
                        // Each page's rows go onto the end of newsItems, so earlier pages stay in
                        // the list.
                        newsItems.addAll(pageRows);
                        // Example: page 2 brings 10 rows, newsItems grows from 10 to 20, and the
                        // existing adapter redraws. The adapter and click listener below are
                        // created only once.
                        if (newsAdapter != null) { newsAdapter.notifyDataSetChanged(); return; }
                        String[] from = {"title", "news", "img","tgl","image"};
                        int[] to = {R.id.tvTitle, R.id.news, R.id.img, R.id.tvDate, R.id.image};

                        newsAdapter = new SimpleAdapter(getActivity(), newsItems, R.layout.list_news, from, to) {
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // A recycled row is reused as is; only a new row is inflated.
                                if (convertView == null) {
                                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    convertView = inflater.inflate(R.layout.list_news, null);
                                }

                                HashMap  item = (HashMap) getItem(position);

                                TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
                                TextView content = (TextView) convertView.findViewById(R.id.news);
                                TextView published = (TextView) convertView.findViewById(R.id.tvDate);
                                TextView poster = (TextView) convertView.findViewById(R.id.img);
                                ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

                                // toString is called on each value, so every row needs all five
                                // keys; loadNews always puts them in.
                                title.setText(item.get("title").toString());
                                content.setText(item.get("news").toString());
                                published.setText(item.get("tgl").toString());
                                poster.setText(item.get("img").toString());

                                // Picasso loads the image URL asynchronously. A request made into
                                // a reused ImageView replaces the earlier one for that view.
                                Picasso.with(getActivity()).load(item.get("image").toString()).into(imageView);

                                return convertView;
                            }
                        };
                        setListAdapter(newsAdapter);

                        // The listener reads the title, content and image string from the tapped
                        // row's text views and not from newsItems. ContentActivity is given an
                        // empty id and "news" as its source.
                        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                TextView tvtitle = (TextView) view.findViewById(R.id.tvTitle);
                                selectedTitle = tvtitle.getText().toString();
                                TextView tvcontent = (TextView) view.findViewById(R.id.news);
                                selectedContent = tvcontent.getText().toString();
                                TextView tvimage = (TextView) view.findViewById(R.id.img);
                                selectedImage = tvimage.getText().toString();

                                Intent content = new Intent (getActivity(), ContentActivity.class);
                                content.putExtra("id", "");
                                content.putExtra("title", selectedTitle);
                                content.putExtra("content", selectedContent);
                                content.putExtra("imageString", selectedImage);
                                content.putExtra("from", "news");
                                startActivity(content);

                            }
                        });
                    }
                } else {
                    // The spinner is closed before the alert appears, so the two do not stack.
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    String errMsg = getResources().getString(R.string.error_occurred);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    // Setting Dialog Title
                    alertDialog.setTitle(R.string.error);

                    // Setting Dialog Message
                    alertDialog.setMessage(errMsg);

                    // Setting Try again button
                    alertDialog.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // Try again starts a fresh news screen and finishes this one, so
                            // loading begins again from page 1.
                            Intent newsNotification = new Intent(getActivity(), NotificationandNewsActivity.class);
                            startActivity(newsNotification);
                            getActivity().finish();
                        }
                    });

                    alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Close finishes the host activity, which leaves the news screen
                            // entirely.
                            getActivity().finish();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Void voids) {
            // AsyncTask runs this on the UI thread, and all result handling goes through
            // showResult.
            showResult(voids);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // This runs on the worker thread, which is why loadNews only writes to fields and
            // never touches views.
            return loadNews(arg0);
        }

    }
}
