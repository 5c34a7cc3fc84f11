/*
 * Shows a two-page screen: a ViewPager holding NewsFragment2 under the notification string and
 * NewsFragment under the news string, linked to a TabLayout that takes its labels from the
 * adapter. onCreate inflates the layout and finds the toolbar. setupViews then colors the toolbar
 * and tabs from the theme and titles the toolbar, and both the up arrow and the back key close the
 * activity.
 */
package com.garladex.rewardclub.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.fragment.NewsFragment;
import com.garladex.rewardclub.activity.fragment.NewsFragment2;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationandNewsActivity extends ToolbarActivity {
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Page order sets the tab order: index 0 is the notification page and index 1 is the news
     * page.
     */
    private void setupViewPager(ViewPager viewPager) {
        NewsPagerAdapter adapter = new NewsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new NewsFragment2(), getResources().getString(R.string.notification));
        adapter.addFragment(new NewsFragment(), getResources().getString(R.string.news));
        viewPager.setAdapter(adapter);
    }

    private void setupViews() {
        int primaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textColor2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(secondaryColor);
        toolbar.setTitleTextColor(textColor);
        toolbar.setTitle(R.string.news);
        setSupportActionBar(toolbar);

        // Shows the up arrow. The listener below makes a tap on it finish this activity instead of
        // navigating to a parent.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(secondaryColor);
        // Creates one tab per adapter page from getPageTitle, so setupViewPager must set the
        // adapter first.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationandnews);


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setupViews();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * addFragment keeps fragments and titles aligned by index. getItem returns the prebuilt
     * instance, and getCount follows the number of added pages.
     */
    class NewsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
