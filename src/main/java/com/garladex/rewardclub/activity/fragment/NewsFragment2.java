/*
 * Shows a paged list of notifications fetched from the "getNotification" SOAP call using the
 * stored member and auth ids. onActivityCreated starts the first NewsLoadTask, and the scroll
 * listener starts another each time the list comes to rest on its last row, until a page comes
 * back empty and sets endReached. Each task parses one page into its own pageRows in the
 * background. On the UI thread it then appends those rows to notifications and builds a new
 * adapter over every row loaded so far. loadTask holds the most recently started task, which
 * onDestroyView cancels.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.ContentActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment2 extends ListFragment {

    /**
     * Every row loaded so far, in page order; each entry is a HashMap with the keys id, title,
     * notification, img, tgl and image, all holding strings from the response.
     */
    ArrayList notifications = new ArrayList();
    ListAdapter listAdapter;
    ListView listView;
    /**
     * Set to "0" when a page comes back with no items; showResult then marks the end of the list
     * instead of adding rows.
     */
    private String emptyFlag;
    /**
     * imageUrl, notificationTitle, notificationText, notificationId and notificationDate are
     * scratch values that hold the current item while a page is parsed into row maps.
     */
    private String imageUrl;
    private String notificationTitle, notificationText;
    /**
     * selectedTitle, selectedContent and selectedImage are filled from the clicked row's text
     * views before ContentActivity is opened; selectedImage is also written while a page is
     * parsed.
     */
    private String selectedTitle, selectedContent, selectedImage;
    private String notificationId, selectedId, notificationDate;
    private NewsLoadTask loadTask;
    /**
     * Empty means the last load succeeded; a task sets it from the SOAP error, the server's error
     * field or an exception message, and showResult clears it after showing the alert.
     */
    private String errorMessage = "";
    /**
     * Set once a page comes back empty; after that, scrolling to the bottom starts no more loads.
     */
    boolean endReached = false;
    /**
     * Page sent with the next request; the first load uses 1 and each scroll-triggered load
     * increments it first, giving pages 1, 2, 3 and so on; a failed load steps it back, so the
     * next scroll asks for that page again
     */
    private Integer pageNumber = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_news, container, false);
        // ListFragment uses the ListView with the id android.R.id.list as its list, so the layout
        // must contain one.
        this.listView = ((ListView)view.findViewById(android.R.id.list));
        // Loads the next page once the list has been scrolled to its end
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (NewsFragment2.this.endReached != true) {
                    int count = NewsFragment2.this.listView.getCount();
                    // Only an idle list counts: with 20 rows, count - 1 is 19, so the next page is
                    // requested when scrolling stops with position 19 visible.
                    if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (NewsFragment2.this.listView.getLastVisiblePosition() >= count - 1)) {
                        // The page number is raised before the task starts because
                        // fetchNotifications reads pageNumber when it builds the request.
                        pageNumber++;
                        loadTask = new NewsFragment2.NewsLoadTask();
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
        // The first page loads here, with pageNumber still 1, once getActivity() is available for
        // reading the stored preferences.
        this.loadTask = new NewsFragment2.NewsLoadTask();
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
     * Loads one page: onPreExecute shows a spinner the user cannot dismiss, doInBackground runs
     * fetchNotifications off the UI thread, and onPostExecute passes the result to showResult on
     * the UI thread. An AsyncTask can be executed only once, so each page needs a new instance.
     */
    private class NewsLoadTask extends AsyncTask {

        /**
         * Created in onPreExecute; dismissed by showResult or by onDestroyView.
         */
        SpotsDialog progressDialog;
        /**
         * This page's rows; showResult adds them to notifications on the UI thread
         */
        ArrayList pageRows = new ArrayList();

        /**
         * Runs in doInBackground and only writes errorMessage, emptyFlag and pageRows;
         * showResult reads the outcome from those fields
         */
        protected Void fetchNotifications(Void... params) {
            List<Pair<String, String>> requestParams = new ArrayList<Pair<String, String>>();
            String memberId = AppUtils.getPreference(NewsFragment2.this.getActivity(), "MEMBER_ID");
            String authId = AppUtils.getPreference(NewsFragment2.this.getActivity(), "AUTH_ID");

            // The request sends auth_id, member_id and page; both ids are read from the MEMBER_ID
            // and AUTH_ID preferences.
            requestParams.add(new Pair("auth_id", authId));
            requestParams.add(new Pair("member_id", memberId));
            requestParams.add(new Pair("page", pageNumber.toString()));
            SoapCall soapCall = new SoapCall("getNotification", requestParams);
            // On a transport failure, pageRows stays empty and only errorMessage is set.
            if (soapCall.hasError == true)
                errorMessage = soapCall.errorMessage;
            else {
                String response = soapCall.response;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("status");
                    // Status "00" means success; any other status makes the server's error field
                    // the message.
                    if (status.equals("00")) {
                        JSONArray notificationArray = responseJson.getJSONArray("notification");
                        // An empty array means there are no more pages; pageRows stays empty and
                        // emptyFlag tells showResult to stop paging.
                        if (notificationArray.length() == 0) {
                            emptyFlag = "0";
                            return null;
                        }

                        // Each item must have id, title, notification, image and notificationdate;
                        // a missing key throws, the page's rows are dropped, and the exception
                        // message becomes errorMessage
                        for (int i = 0; i < notificationArray.length(); i++) {

                            JSONObject notificationJson = notificationArray.getJSONObject(i);
                            HashMap notification = new HashMap();
                            notificationId = notificationJson.getString("id");
                            notificationTitle = notificationJson.getString("title");
                            notificationText = notificationJson.getString("notification");
                            imageUrl = notificationJson.getString("image");
                            selectedImage = notificationJson.getString("image");
                            notificationDate = notificationJson.getString("notificationdate");
                            notification.put("id", notificationId);
                            notification.put("title", notificationTitle);
                            notification.put("notification", notificationText);
                            // The image URL is stored under both img and image: img is shown as
                            // text and read back on click, while image is loaded into the
                            // ImageView by Picasso.
                            notification.put("img", selectedImage);
                            notification.put("tgl", notificationDate);
                            notification.put("image", imageUrl);
                            pageRows.add(notification);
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

        // The spinner is closed before the cancel check so that it goes away in every case; rows
        // are applied only when the task was not cancelled.
        progressDialog.dismiss();
        if (!isCancelled()) {
            if (errorMessage.length() != 0) {
                // The alert shows the generic error_occurred string, not errorMessage itself.
                String message = NewsFragment2.this.getResources().getString(R.string.error_occurred);
                AlertDialog.Builder builder = new AlertDialog.Builder(NewsFragment2.this.getActivity());
                builder.setTitle(R.string.error);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                errorMessage = "";
                // Stepping the page back means a failed first load goes from 1 to 0, and the next
                // scroll raises it to 1 again.
                pageNumber--;
            } else if (emptyFlag == "0") {
                endReached = true;

                progressDialog.dismiss();
            } else {
                notifications.addAll(pageRows);
                // The scroll position is saved because the adapter is replaced below; setSelection
                // restores it once the new adapter is set.
                int firstVisiblePosition = NewsFragment2.this.listView.getFirstVisiblePosition();
                // from and to pair each map key with a view id by index; for example, tgl at index
                // 4 goes to R.id.tvDate.
                String[] from = new String[6];
                from[0] = "id";
                from[1] = "title";
                from[2] = "notification";
                from[3] = "img";
                from[4] = "tgl";
                from[5] = "image";
                int[] to = new int[6];
                to[0] = R.id.tvId;
                to[1] = R.id.tvTitle;
                to[2] = R.id.notification;
                to[3] = R.id.img;
                to[4] = R.id.tvDate;
                to[5] = R.id.image;
                // A new adapter over the whole notifications list is built for every page. Its
                // getView is overridden and binds each row itself without calling the superclass,
                // so the rows are drawn by the code below rather than through the from/to mapping.
                listAdapter = new SimpleAdapter(NewsFragment2.this.getActivity(), notifications, R.layout.list_notification, from, to)
                {

                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View itemView;
                        // A recycled row view is reused; otherwise one is inflated from
                        // list_notification.
                        if (convertView == null)
                        {
                            itemView = ((LayoutInflater)NewsFragment2.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_notification, null);
                        }
                        else
                        {
                            itemView = convertView;
                        }

                        HashMap item = (HashMap)getItem(position);


                        TextView iDTextView = ((TextView)itemView.findViewById(R.id.tvId));
                        TextView titleTextView = ((TextView)itemView.findViewById(R.id.tvTitle));
                        TextView notificationTextView = ((TextView)itemView.findViewById(R.id.notification));
                        TextView dateTextView = ((TextView)itemView.findViewById(R.id.tvDate));
                        TextView imgTextView = ((TextView)itemView.findViewById(R.id.img));

                        ImageView img = (ImageView) itemView.findViewById(R.id.image);

                        // Each value is read with toString, so every row map must hold all six
                        // keys.
                        iDTextView.setText(item.get("id").toString());
                        titleTextView.setText(item.get("title").toString());
                        notificationTextView.setText(item.get("notification").toString());
                        dateTextView.setText(item.get("tgl").toString());
                        imgTextView.setText(item.get("img").toString());
                        // Picasso loads the image URL into the row's ImageView asynchronously.
                        Picasso.with(NewsFragment2.this.getActivity()).load(item.get("image").toString()).into(img);

                        return itemView;
                    }
                };
                setListAdapter(listAdapter);
                listView.setSelection(firstVisiblePosition);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId)
                    {

                        // The handler reads the clicked row's text views rather than the list
                        // data, so the extras hold whatever getView last bound to that row: tvId,
                        // tvTitle, notification and img become the id, title, content and
                        // imageString extras, and from is set to "notification".
                        selectedId = ((TextView)clickedView.findViewById(R.id.tvId)).getText().toString();
                        selectedTitle = ((TextView)clickedView.findViewById(R.id.tvTitle)).getText().toString();
                        selectedContent = ((TextView)clickedView.findViewById(R.id.notification)).getText().toString();
                        selectedImage = ((TextView)clickedView.findViewById(R.id.img)).getText().toString();
                        Intent intent = new Intent(NewsFragment2.this.getActivity(), ContentActivity.class);
                        intent.putExtra("id", selectedId);
                        intent.putExtra("title", selectedTitle);
                        intent.putExtra("content", selectedContent);
                        intent.putExtra("imageString", selectedImage);
                        intent.putExtra("from", "notification");
                        startActivity(intent);
                    }
                });

            }
        }
    }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchNotifications((Void[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void)o);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new SpotsDialog(NewsFragment2.this.getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
