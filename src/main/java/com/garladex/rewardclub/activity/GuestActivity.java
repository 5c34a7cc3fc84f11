/*
 * Hosts the guest flow, adding LoginFragment to fragment_container on first creation. Unlike the
 * other screens it sets up no toolbar here.
 */
package com.garladex.rewardclub.activity;

import android.os.Bundle;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.fragment.LoginFragment;
import com.garladex.rewardclub.components.ToolbarActivity;

/**
 * The guest screen: login, registration and password reset replace each other in its
 * fragment_container, starting with the login page.
 */
public class GuestActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        // Skipped on a rebuild, where the fragment manager brings back whichever page was showing
        // instead of reverting to login.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LoginFragment()).commit();
        }
    }
}
