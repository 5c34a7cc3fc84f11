/*
 * Base activity that wraps every screen's context in the chosen locale before it is attached, and
 * offers setupToolbar for layouts that have a toolbar. Screens must call setContentView before
 * setupToolbar.
 */
package com.garladex.rewardclub.components;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garladex.rewardclub.R;

/**
 * Base of the app's screens. It shows each screen in the language chosen in
 * ChangelanguageActivity.
 */
public class ToolbarActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the language is fixed for the screen's life. A later change to
        // the preference needs a new activity.
        super.attachBaseContext(AppUtils.applyLanguage(newBase));
    }

    /**
     * Sets the layout's R.id.toolbar as the action bar in the theme colours, with the given title
     * and an up arrow that acts as Back.
     */
    protected void setupToolbar(int title) {
        // The layout must contain R.id.toolbar, or the next line fails on null.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2));
        toolbar.setTitleTextColor(AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1));
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing the up arrow through onBackPressed lets screens that override Back, such
                // as HistoryActivity and EpointActivity, handle both the same way.
                onBackPressed();
            }
        });
    }
}
