/*
 * Hosts CategoryFragment in fragment_container under the ePoint toolbar. Back, and the toolbar's
 * up arrow through setupToolbar, starts MemberActivity with from=epoint and finishes, instead of
 * popping the back stack.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.fragment.CategoryFragment;
import com.garladex.rewardclub.components.ToolbarActivity;

/**
 * The ePoint voucher categories. Up and Back return to the loyalty tab.
 */
public class EpointActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epoint);
        setupToolbar(R.string.epoint);
        // On a rebuild the fragment manager restores the fragment it already holds, so adding
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CategoryFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        // The extra names this screen to MemberActivity, and finish removes this screen so Back
        // does not lead here again.
        intent.putExtra("from", "epoint");
        startActivity(intent);
        finish();
    }
}
