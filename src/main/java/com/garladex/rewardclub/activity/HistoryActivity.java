/*
 * Pages two history fragments in a ViewPager under a themed TabLayout, with transactions first.
 * The fragments and titles are built together in onCreate and indexed by the same position, so the
 * two arrays must stay the same length and order. Back, and the up arrow through setupToolbar,
 * starts MemberActivity with from=history and finishes this screen.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.fragment.RedemptionHistoryFragment;
import com.garladex.rewardclub.activity.fragment.TransactionHistoryFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;

/**
 * Two tabs: the member's transactions, then the redemptions. Up and Back return to the account
 * tab.
 */
public class HistoryActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with another screen. It must provide toolbar, viewpager and tabs,
        // because all three are looked up below.
        setContentView(R.layout.activity_notificationandnews);
        setupToolbar(R.string.history);

        // FragmentPagerAdapter calls getItem only for pages it has not attached yet. After a
        // rebuild it reuses the restored fragments, so these fresh instances may go unused.
        final Fragment[] fragments = {new TransactionHistoryFragment(), new RedemptionHistoryFragment()};
        final String[] titles = {getString(R.string.transaction_history), getString(R.string.redemption_history)};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Uses the same THEME2 colour that setupToolbar gives the toolbar, so the bar and the tabs
        // read as one strip.
        tabLayout.setBackgroundColor(AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        intent.putExtra("from", "history");
        startActivity(intent);
        finish();
    }
}
