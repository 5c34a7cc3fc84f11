/*
 * Hosts the member screen: a four-page ViewPager built from HomeFragment, ProfileFragment,
 * MyLoyaltyFragment and SettingFragment, linked to an icon TabLayout, under a toolbar and a logo
 * image. onCreate decodes the logo from Base64 text in preferences with a two-pass BitmapFactory
 * decode, builds the pager and tabs, may subscribe to the Firebase "news" topic, and then picks
 * the starting page from the intent's "from" extra. The tab listener keeps the selected tab's icon
 * white and tints the other icons with the tabtext color.
 */
package com.garladex.rewardclub.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.fragment.HomeFragment;
import com.garladex.rewardclub.activity.fragment.MyLoyaltyFragment;
import com.garladex.rewardclub.activity.fragment.ProfileFragment;
import com.garladex.rewardclub.activity.fragment.SettingFragment;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends ToolbarActivity {
    private Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    Bitmap logoBitmap;
    byte[] logoBytes;
    BitmapDrawable logoDrawable;
    String homeLogo;
    String errorMessage = "";
    String updateFlag;

    /**
     * Icon resources by tab position; setTabIcons gives entry i to tab i, so this order must match
     * the page order in setupViewPager.
     */
    private int[] tabIcons = {
            R.drawable.ic_home_white_48dp,
            R.drawable.ic_perm_identity_white_48dp,
            R.drawable.ic_loyalty_white_48dp,
            R.drawable.ic_settings_white_48dp
    };

    /**
     * The order of these calls fixes the tab indices used elsewhere: 0 HomeFragment, 1
     * ProfileFragment, 2 MyLoyaltyFragment, 3 SettingFragment, which onCreate relies on when it
     * picks a page from the intent extra.
     */
    private void setupViewPager(ViewPager viewPager) {
        MemberPagerAdapter adapter = new MemberPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeFragment(), getResources().getString(R.string.home));
        adapter.addFragment(new ProfileFragment(), getResources().getString(R.string.myaccount));
        adapter.addFragment(new MyLoyaltyFragment(), getResources().getString(R.string.myloyalty));
        adapter.addFragment(new SettingFragment(), getResources().getString(R.string.action_settings));
        viewPager.setAdapter(adapter);
    }

    // Tints every other tab icon with the inactive color and the given tab white
    private void highlightTab(int tabIndex) {
        int color;

        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            if (index != tabIndex) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    color = ContextCompat.getColor(getApplicationContext(), R.color.tabtext );
                    // getIcon is used without a null check, so setTabIcons must already have given
                    // every tab an icon.
                    tab.getIcon().setColorFilter(color,  PorterDuff.Mode.SRC_IN);
                }
            }
        }

        color = ContextCompat.getColor(getApplicationContext(), R.color.white );
        // getTabAt is not checked here, so tabIndex must be 0 to 3; for example, highlightTab(2)
        // tints tabs 0, 1 and 3 with tabtext and tab 2 white.
        tabLayout.getTabAt(tabIndex).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Assumes exactly four tabs. It runs after setupWithViewPager, which rebuilds the tabs from
     * the adapter and would drop icons set earlier.
     */
    private void setTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);
    }

    /**
     * Needs the toolbar field from onCreate. The pager gets its adapter before the tabs are linked
     * so that one tab is created per page.
     */
    private void setupViews() {
        int primaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textColor2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(secondaryColor);
        toolbar.setTitleTextColor(textColor);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(secondaryColor);
        tabLayout.setupWithViewPager(viewPager);
        setTabIcons();
        // Each callback calls super, which keeps tab taps moving the pager; the overrides only add
        // icon recoloring.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                highlightTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                // Only the tab losing selection is recolored here; the newly selected tab is
                // tinted by highlightTab in onTabSelected.
                int color = ContextCompat.getColor(getApplicationContext(), R.color.tabtext );
                tab.getIcon().setColorFilter(color,  PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });

        // No selection event fires for the initial tab, so page 0 gets its white tint here.
        highlightTab(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The logo is stored as Base64 text; decoding it gives the compressed image bytes that are
        // read twice below.
        homeLogo = AppUtils.getPreference(MemberActivity.this, "HOME_LOGO" );

        logoBytes = Base64.decode(homeLogo, Base64.DEFAULT);

        System.gc();

        final int REQ_WIDTH = 689;
        final int REQ_HEIGHT = 563;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight, which the calculation reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(logoBytes), null, options);
        // Without this reset the second decode would again fill only the bounds and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        // The decoder divides each side by inSampleSize: if the helper returns 2 for the 689 by
        // 563 request, a 1378 by 1126 logo decodes at 689 by 563, a quarter of the pixels.
        options.inSampleSize = AppUtils.calculateInSampleSize(options, REQ_WIDTH, REQ_HEIGHT);

        // A fresh stream is needed because the bounds pass consumed the first one.
        logoBitmap = BitmapFactory.decodeStream( new ByteArrayInputStream(logoBytes), null, options);
        logoDrawable = new BitmapDrawable(getResources(), logoBitmap);

        ImageView iv = (ImageView) findViewById(R.id.app_logo);
        iv.setImageDrawable(logoDrawable);

        setupViews();

        // The topic subscription happens only when the ISUPDATE preference is exactly "1".
        updateFlag = AppUtils.getPreference(MemberActivity.this, "ISUPDATE");
        if(updateFlag.equals("1")){
            FirebaseMessaging.getInstance().subscribeToTopic("news");
        }
        // Each check tests for a missing extra before calling equals. editprofile,
        // pointransaction, testimoni and history open page 1; catalog, discount, soscan and epoint
        // open page 2; changepassword opens page 3; any other value leaves page 0.
        if(getIntent().getStringExtra("from") != null)
            if(getIntent().getStringExtra("from").equals("editprofile")){
                viewPager.setCurrentItem(1);
            }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("pointransaction")){
            viewPager.setCurrentItem(1);
        }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("testimoni")){
            viewPager.setCurrentItem(1);
        }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("history")){
            viewPager.setCurrentItem(1);
        }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("catalog")){
            viewPager.setCurrentItem(2);
        }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("discount")){
            viewPager.setCurrentItem(2);
        }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("soscan")){
            viewPager.setCurrentItem(2);
        }

        if(getIntent().getStringExtra("from") != null)
        if(getIntent().getStringExtra("from").equals("epoint")){
            viewPager.setCurrentItem(2);
        }

        if(getIntent().getStringExtra("from") != null)
            if(getIntent().getStringExtra("from").equals("changepassword")){
                viewPager.setCurrentItem(3);
            }
    }

    /**
     * Fragments and titles are held in two parallel lists; addFragment appends to both, so index i
     * in one always matches index i in the other.
     */
    class MemberPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public MemberPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager; FragmentPagerAdapter asks for it only
            // when the FragmentManager does not already hold a fragment for that position.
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
            // These titles become the tab labels when setupWithViewPager builds the tabs.
            return titles.get(position);
        }
    }
}
