/*
 * Builds the member home screen: a banner slider header above a paged list of programs, plus a
 * notification icon in the options menu. onCreate retains the instance and starts CmsLoadTask,
 * which fetches banner URLs and settings from getCms and stores the settings as preferences. On
 * success it starts ProgramLoadTask for page 1. Each ProgramLoadTask fetches one page from
 * getProgram and appends its rows to programs; the first page also builds the adapter, the slider
 * header and the membership notice. Scrolling to the end loads further pages until an empty page
 * arrives. A failed load shows a dialog leading to MemberActivity or closing the screen.
 */
package com.garladex.rewardclub.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.daimajia.slider.library.SliderLayout;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.ContentActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends ListFragment {
    /**
     * Replaced in each onCreateView, since a retained fragment gets a new view tree on recreation
     * while adapter and headerView survive.
     */
    ListView listView;
    ViewGroup headerView;
    SimpleAdapter adapter;
    ImageView badgeIconView;
    TextView badgeCountView;
    SliderLayout bannerSlider;
    /**
     * Scratch values overwritten for every parsed row and every bound row, so they hold whatever
     * was handled last.
     */
    String programTitle, programText, programImage,programImageUrl;
    /**
     * Banner URLs from getCms, where an empty string means no slide for that position. CmsLoadTask
     * sets all five before it stores any preference, so a successful load leaves none of them
     * null.
     */
    String homeBanner1, homeBanner2, homeBanner3, homeBanner4, homeBanner5;
    /**
     * Point at the views of the row most recently bound by getView.
     */
    TextView titleView, contentView, imageTextView;
    LayoutInflater inflater;
    /**
     * emptyFlag becomes "0" when a page comes back empty; membershipStatus holds the response's
     * statusval, read with each row.
     */
    private String emptyFlag, membershipStatus;
    /**
     * Badge number for the menu; it is used only when notificationFlag is "1".
     */
    private int notificationCount;


    private CmsLoadTask cmsTask;
    private ProgramLoadTask programTask;
    /**
     * Shared by both tasks, where empty means success. It is not set back to empty before a load,
     * so after a failure later loads keep taking the error path.
     */
    private String errorMessage = "";
    /**
     * Compared with "1" when the menu is built; it starts empty.
     */
    private String notificationFlag = "";

    /**
     * Page number sent to getProgram. The first load asks for 1, and each scroll-triggered load
     * increments it before starting.
     */
    private Integer page = 1;
    List<String> labels = new ArrayList<String>();
    /**
     * Set once a page returns no programs; after that, scrolling starts no more loads.
     */
    boolean lastPageReached = false;
    /**
     * Rows from every page are appended here on the UI thread. The first page sets the adapter
     * over the whole list, and later pages notify it.
     */
    ArrayList programs = new ArrayList();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home,container,false);
        this.listView = (ListView) v.findViewById(android.R.id.list);
        // After a recreation the retained adapter and header are reattached to the new ListView.
        // The header goes in before setAdapter, which older ListView versions require, and the
        // count check keeps it from being added twice.
        if(this.adapter != null && this.headerView != null) {
            if(this.listView.getHeaderViewsCount() < 1)
                this.listView.addHeaderView(this.headerView);
            this.listView.setAdapter(this.adapter);
        }
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }

            // Load the next page once the list stops at its last item.
            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                if(!lastPageReached) {
                    int count = listView.getCount();
                    // count includes the header row. With the header and 10 programs, count is 11,
                    // so a load starts when position 10 is visible and scrolling stops, and page
                    // goes from 1 to 2.
                    if(newState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() >= count-1) {
                        page++;
                        programTask = new ProgramLoadTask();
                        programTask.execute();
                    }
                }
            }
        });




        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MenuItem notificationItem = menu.findItem(R.id.action_notification);

        // The badge layout with a count is used only when notificationFlag is "1" and
        // notificationCount is positive, otherwise the plain icon layout. Each branch binds the
        // same listener to the icon, because the custom action view receives the tap instead of
        // the menu item.
        if(notificationFlag.equals("1")) {
            if(notificationCount > 0) {
                MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_icon);
                View feed = menu.findItem(R.id.action_notification).getActionView();

                badgeCountView = (TextView) feed.findViewById(R.id.badge_notification_2);

                badgeCountView.setText(String.valueOf(notificationCount));

                badgeIconView = (ImageView) feed.findViewById(R.id.badge_notification_1);
                badgeIconView.setOnClickListener(notificationClickListener());
            }
            else {
                MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_empty);
                View feed = menu.findItem(R.id.action_notification).getActionView();
                badgeIconView = (ImageView) feed.findViewById(R.id.badge_notification_1);
                badgeIconView.setOnClickListener(notificationClickListener());
            }
        }
        else {
            MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_empty);
            View feed = menu.findItem(R.id.action_notification).getActionView();
            badgeIconView = (ImageView) feed.findViewById(R.id.badge_notification_1);
            badgeIconView.setOnClickListener(notificationClickListener());
        }
    }

    /**
     * Each call makes a new listener that opens NotificationandNewsActivity.
     */
    private View.OnClickListener notificationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), NotificationandNewsActivity.class);
                startActivity(i);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps reach the action view's icon, so this item is consumed here without any action.
        if (item.getItemId() == R.id.action_notification) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the tasks, adapter, header and page across configuration
        // changes, so the loads below run once per instance rather than once per view.
        setRetainInstance(true);

        cmsTask = new CmsLoadTask();
        cmsTask.execute();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The instance is retained, so this runs only when the screen is left for good. A load
        // that arrives after that must not touch the detached fragment; its spinner goes too.
        cmsTask.cancel(true);
        // progressDialog exists because onPreExecute ran inside execute() in onCreate; programTask
        // stays null until the first page load begins.
        cmsTask.progressDialog.dismiss();
        if (programTask != null) {
            programTask.cancel(true);
            programTask.progressDialog.dismiss();
        }
    }

    // Loads the home banners and stores the CMS settings, then starts loading the programs.
    private class CmsLoadTask extends AsyncTask<Void,Void,Void> {
        SpotsDialog progressDialog;
        @Override
        protected Void doInBackground(Void... params) {
            // Both ids are read from saved preferences and sent to getCms in the order auth_id,
            // member_id.
            String auth_id = AppUtils.getPreference(getActivity(), "AUTH_ID");
            String member_id = AppUtils.getPreference(getActivity(), "MEMBER_ID");
            List<Pair<String,String>> soapParams = new ArrayList<>();
            soapParams.add(new Pair<String, String>("auth_id", auth_id));
            soapParams.add(new Pair<String, String>("member_id", member_id));
            SoapCall call = new SoapCall("getCms", soapParams);
            if(call.hasError)
                errorMessage = call.errorMessage;
            else {
                String response = call.response;
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    // On status "00" every listed key must be present, or getString throws and the
                    // catch sets errorMessage. Preferences stored before the missing key stay
                    // written.
                    if(status.equals("00")) {
                        homeBanner1 = obj.getString("homebanner1");
                        homeBanner2 = obj.getString("homebanner2");
                        homeBanner3 = obj.getString("homebanner3");
                        homeBanner4 = obj.getString("homebanner4");
                        homeBanner5 = obj.getString("homebanner5");


                        AppUtils.putPreference(getActivity(), "FAQ", obj.getString("faq"));
                        // The response's csno is stored under CUSTOMER_SERVICE and its client
                        // under CLIENTDB; the other keys map by name.
                        AppUtils.putPreference(getActivity(), "CUSTOMER_SERVICE", obj.getString("csno"));
                        AppUtils.putPreference(getActivity(), "CHAT_URL", obj.getString("chaturl"));

                        AppUtils.putPreference(getActivity(),"MEMBER_NAME", obj.getString("memberName"));
                        AppUtils.putPreference(getActivity(),"MEMBER_PHOTO", obj.getString("memberPhoto"));
                        AppUtils.putPreference(getActivity(),"ISUPDATE", obj.getString("isupdate"));
                        AppUtils.putPreference(getActivity(),"CLIENTDB", obj.getString("client"));
                    }
                    else {
                        errorMessage = obj.getString("error");
                    }
                }
                catch (Exception ex) {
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
            // On success, page 1 of the programs is loaded. On failure, Try again starts
            // MemberActivity and finishes getActivity().
            if(errorMessage.equals("")) {
                programTask = new ProgramLoadTask();
                programTask.execute();
            }
            else {
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Only the generic error_occurred text is shown, not errorMessage.
                String msg = getResources().getString(R.string.error_occurred);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(getActivity(), MemberActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
                builder.show();
            }
        }
    }

    // Loads one page of programs and shows them below the banner slider.
    private class ProgramLoadTask extends AsyncTask<Void,Void,Void> {
        /**
         * Each page's task has its own non-cancelable spinner, shown for the whole request.
         */
        SpotsDialog progressDialog;
        /**
         * This page's rows. onPostExecute adds them to programs on the UI thread.
         */
        ArrayList pageRows = new ArrayList();


        @Override
        protected Void doInBackground(Void... params) {
            List <Pair<String,String>> soapParams = new ArrayList<>();
            String member_id = AppUtils.getPreference(getActivity(),"MEMBER_ID");
            String auth_id = AppUtils.getPreference(getActivity(), "AUTH_ID");
            soapParams.add(new Pair<String, String>("auth_id", auth_id));
            soapParams.add(new Pair<String, String>("member_id", member_id));
            // The current page number is sent as text, for example "2" for the first
            // scroll-triggered load.
            soapParams.add(new Pair<String, String>("page", page.toString()));
            SoapCall call = new SoapCall("getProgram", soapParams);
            if(call.hasError)
                errorMessage = call.errorMessage;
            else {
                String response = call.response;

                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    if(status.equals("00")) {
                        JSONArray programArray = obj.getJSONArray("programs");
                        // An empty programs array marks the end of paging; rows are collected only
                        // from a non-empty one.
                        if(programArray.length() == 0) {
                            emptyFlag = "0";
                        }
                        else {
                            for(int i = 0; i < programArray.length(); i++) {
                                JSONObject programObject = programArray.getJSONObject(i);
                                HashMap map = new HashMap();
                                programTitle = programObject.getString("title");
                                programText = programObject.getString("program");
                                programImage = programObject.getString("image");
                                // image and img both hold the same "image" value. image feeds
                                // Picasso, and img is written into tvImg and read back on tap.
                                programImageUrl = programObject.getString("image");
                                // statusval sits at the top level of the response, so every row
                                // reads the same value; with no rows it is left unchanged.
                                membershipStatus = obj.getString("statusval");

                                map.put("image", programImage);
                                map.put("title", programTitle);
                                map.put("program", programText);
                                map.put("img", programImageUrl);
                                pageRows.add(map);
                            }
                        }

                    }
                    else {
                        errorMessage = obj.getString("error");
                    }
                }
                catch (Exception ex) {
                    // A parse failure mid-page leaves its rows in pageRows only, since
                    // onPostExecute adds them to programs just on success.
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
            // A cancelled task only dismisses its spinner.
            if(!isCancelled()) {
                if(errorMessage.equals("")) {
                    // emptyFlag is only ever assigned the literal "0", and equal string literals
                    // are the same interned object, so == matches once an empty page has arrived.
                    // Nothing here clears the flag afterwards.
                    if(emptyFlag == "0") {
                        lastPageReached = true;
                        progressDialog.dismiss();
                    }
                    else {
                        programs.addAll(pageRows);
                        // Header, banners and the notice are set up with the first page.
                        if (adapter != null) { adapter.notifyDataSetChanged(); return; }
                        String[] key = {"image", "title", "program", "img"};
                        // getView does all binding itself and does not call super, so the key and
                        // id arrays passed here do not drive what a row shows.
                        adapter = new SimpleAdapter(getActivity(), programs, R.layout.list_content, key,
                                new int[]{R.id.imageView, R.id.tvTitle, R.id.tvContent, R.id.tvImg}) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // A recycled row is reused as it is; each call rebinds every field
                                // and sets a fresh click listener.
                                if (convertView == null)
                                    convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_content, null);

                                HashMap<String, String> row = (HashMap<String, String>) getItem(position);
                                titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                                contentView = (TextView) convertView.findViewById(R.id.tvContent);
                                imageTextView = (TextView) convertView.findViewById(R.id.tvImg);
                                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

                                programTitle = row.get("title").toString();
                                programText = row.get("program").toString();
                                programImageUrl = row.get("img").toString();

                                titleView.setText(programTitle);
                                contentView.setText(programText);
                                imageTextView.setText(programImageUrl);

                                Picasso.with(getActivity()).load(row.get("image").toString()).into(imageView);

                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The click reads the texts back from the tapped row's
                                        // views, so tvImg must hold the image value for
                                        // ContentActivity to get it.
                                        String title = ((TextView) view.findViewById(R.id.tvTitle)).getText().toString();
                                        String content = ((TextView) view.findViewById(R.id.tvContent)).getText().toString();
                                        String image = ((TextView) view.findViewById(R.id.tvImg)).getText().toString();


                                        Intent intent = new Intent(getActivity(), ContentActivity.class);
                                        // ContentActivity gets an empty id and from set to "home",
                                        // along with the title, content and image text.
                                        intent.putExtra("id", "");
                                        intent.putExtra("title", title);
                                        intent.putExtra("content", content);
                                        intent.putExtra("imageString", image);
                                        intent.putExtra("from", "home");
                                        startActivity(intent);
                                    }
                                });
                                return convertView;
                            }
                        };

                        inflater = getActivity().getLayoutInflater();
                        // Inflated against listView without attaching, so it gets list layout
                        // params; addHeaderView attaches it below.
                        headerView = (ViewGroup) inflater.inflate(R.layout.pager_item, listView, false);
                        bannerSlider = (SliderLayout) headerView.findViewById(R.id.slider);

                        // Each non-empty banner URL adds one slide, in order 1 to 5. With banners
                        // "a", "", "b", "", "" the slider has two slides.
                        if(homeBanner1.length() > 0) {
                            com.daimajia.slider.library.SliderTypes.DefaultSliderView defaultSliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(getActivity());
                            defaultSliderView.image(homeBanner1).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
                            bannerSlider.addSlider(defaultSliderView);
                        }

                        if(homeBanner2.length() > 0) {
                            com.daimajia.slider.library.SliderTypes.DefaultSliderView defaultSliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(getActivity());
                            defaultSliderView.image(homeBanner2).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
                            bannerSlider.addSlider(defaultSliderView);
                        }

                        if(homeBanner3.length() > 0) {
                            com.daimajia.slider.library.SliderTypes.DefaultSliderView defaultSliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(getActivity());
                            defaultSliderView.image(homeBanner3).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
                            bannerSlider.addSlider(defaultSliderView);
                        }

                        if(homeBanner4.length() > 0) {
                            com.daimajia.slider.library.SliderTypes.DefaultSliderView defaultSliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(getActivity());
                            defaultSliderView.image(homeBanner4).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
                            bannerSlider.addSlider(defaultSliderView);
                        }

                        if(homeBanner5.length() > 0) {
                            com.daimajia.slider.library.SliderTypes.DefaultSliderView defaultSliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(getActivity());
                            defaultSliderView.image(homeBanner5).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
                            bannerSlider.addSlider(defaultSliderView);
                        }

                        // The membership notice appears once, with the first page, when statusval
                        // is "0".
                        if(membershipStatus.equals("0")) {
                            Toast.makeText(getActivity(), R.string.membership_validate, Toast.LENGTH_LONG).show();
                        }


                        // As in onCreateView, the header goes in before the adapter and the count
                        // check stops a second one.
                        if(listView.getHeaderViewsCount() < 1)
                            listView.addHeaderView(headerView);

                        listView.setAdapter(adapter);
                    }
                }
                else {
                    // Same dialog as CmsLoadTask's: Try again opens MemberActivity and finishes
                    // the host activity, and Close only finishes it.
                    String msg = getResources().getString(R.string.error_occurred);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), MemberActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
                    builder.show();
                }
            }
        }
    }
}
