/*
 * Reads the CUSTOMER_SERVICE preference once in onCreate and shows it. A tap hands the same text
 * to the dialler as a tel: URI.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;

/**
 * Shows the customer-service number that getCms stores; a tap opens the dialler with it.
 */
public class HelpsupportActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpsupport);
        setupToolbar(R.string.help_support);

        // Final so the click listener can capture it. A missing preference gives "", and the
        // dialler then opens on a bare "tel:".
        final String number = AppUtils.getPreference(this, "CUSTOMER_SERVICE");
        TextView numberView = (TextView) findViewById(R.id.tvCustomerService);
        numberView.setText(number);
        numberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the number, and the user still places the call, so no
                // call permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            }
        });
    }
}
