/*
 * Builds the loyalty home screen: it inflates the layout, binds an image button, a label and a row
 * layout for each of five features, and gives every button and row a click listener that opens
 * that feature's activity. Feature flags from AppUtils then decide which sections are shown, and
 * every label is set to grey. Because onCreate calls setHasOptionsMenu, the host later calls
 * onCreateOptionsMenu. That method reads newsStatus, stored by onCreateView, together with
 * notificationCount to choose the notification action view, and it wires the icon inside that view
 * to the notification screen.
 */
package com.garladex.rewardclub.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.Catalogredemp2Activity;
import com.garladex.rewardclub.activity.DiscountActivity;
import com.garladex.rewardclub.activity.EpointActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.activity.RedeemvouchersActivity;
import com.garladex.rewardclub.activity.SoscanActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.AppUtils.ColorTheme;

public class MyLoyaltyFragment extends Fragment {

    /**
     * Both are looked up again each time the menu is built, from the action view that was just
     * installed on the notification item.
     */
    TextView notificationBadgeCount;
    ImageView notificationIcon;

    TextView discountLabel, catalogLabel, epointLabel, redeemLabel, soscanLabel;
    ImageButton discountButton, catalogButton, epointButton, redeemButton, soscanButton;

    LinearLayout soscanSectionLayout, epassLayout, esodexoDiscountLayout, catalogRedemptionLayout, redeemVouchersLayout;
    LinearLayout discountLayout, catalogLayout, epointLayout, redeemLayout, soscanLayout;
    RelativeLayout epassRelativeLayout;

    /**
     * These are filled in onCreateView from AppUtils, and only the value "1" makes the matching
     * section visible.
     */
    String discountStatus;
    String catalogStatus;
    String ePassStatus;
    String redeemStatus;
    String emptyMessage = "";

    /**
     * This is set from the NEWS preference in onCreateView and read in onCreateOptionsMenu.
     * Because it starts as "", a menu built before the view falls through to the plain icon.
     */
    String newsStatus = "";

    /**
     * The numeric badge layout is chosen only when this is above zero and newsStatus is "1".
     */
    private int notificationCount;
    /**
     * Each call returns a new listener that starts the notification screen on top of the host
     * activity, which stays on the back stack. All three branches of onCreateOptionsMenu use it.
     */
    private View.OnClickListener createNotificationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notification = new Intent(getActivity(), NotificationandNewsActivity.class);
                startActivity(notification);
            }
        };
    }

    /**
     * Colours all five feature labels grey. It must run after onCreateView has bound the labels,
     * because the setTextColor calls below dereference those fields.
     */
    private void applyTextColors() {
        AppUtils.getThemeColor(ColorTheme.THEME1);
        AppUtils.getThemeColor(ColorTheme.TEXT1);
        AppUtils.getThemeColor(ColorTheme.THEME2);
        AppUtils.getThemeColor(ColorTheme.TEXT2);
        discountLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        catalogLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        epointLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        redeemLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        soscanLabel.setTextColor(getResources().getColor(R.color.colorGrey));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View myfragmentView = inflater.inflate(R.layout.fragment_myloyalty, container, false);

        // Only the buttons and the row layouts get click listeners below, so taps on either one
        // open the same feature.
        discountButton = (ImageButton) myfragmentView.findViewById(R.id.btnDiscount);
        catalogButton = (ImageButton) myfragmentView.findViewById(R.id.btnCatalog);
        soscanButton = (ImageButton) myfragmentView.findViewById(R.id.btnSoscan);
        epointButton = (ImageButton) myfragmentView.findViewById(R.id.btnEpoint);
        redeemButton = (ImageButton) myfragmentView.findViewById(R.id.btnRedeem);

        discountLabel = (TextView) myfragmentView.findViewById(R.id.discount);
        catalogLabel = (TextView) myfragmentView.findViewById(R.id.catalog);
        soscanLabel = (TextView) myfragmentView.findViewById(R.id.soscan);
        epointLabel = (TextView) myfragmentView.findViewById(R.id.epoint);
        redeemLabel = (TextView) myfragmentView.findViewById(R.id.redeem);

        discountLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearLayout1);
        catalogLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearLayout2);
        epointLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearLayout3);
        redeemLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearLayout4);
        soscanLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearLayout5);

        // The first four of these outer sections are shown by the flag checks further down.
        esodexoDiscountLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearlayoutEsodexodiscount);
        catalogRedemptionLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearlayoutCatalogredemption);
        epassLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearlayoutEpass);
        redeemVouchersLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearlayoutRedeemvouchers);
        soscanSectionLayout = (LinearLayout) myfragmentView.findViewById(R.id.linearlayoutSoscan);

        // ePass has both this RelativeLayout and epassLayout, and its flag makes the two visible
        // together.
        epassRelativeLayout = (RelativeLayout) myfragmentView.findViewById(R.id.rlEpass);

        // This listener also finishes the host activity, so the discount screen replaces it, while
        // a tap on the discount row leaves the host on the back stack.
        discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent discount = new Intent(getActivity(), DiscountActivity.class);
                startActivity(discount);
                getActivity().finish();
            }
        });
        discountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent discount = new Intent(getActivity(), DiscountActivity.class);
                startActivity(discount);
            }
        });
        // The button and the row send identical extras: an empty search and filter, with sort set
        // to "Highest".
        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent catalog = new Intent(getActivity(), Catalogredemp2Activity.class);
                catalog.putExtra("search", "");
                catalog.putExtra("sort", "Highest");
                catalog.putExtra("filter", "");
                startActivity(catalog);
            }
        });
        catalogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent catalog = new Intent(getActivity(), Catalogredemp2Activity.class);
                catalog.putExtra("search", "");
                catalog.putExtra("sort", "Highest");
                catalog.putExtra("filter", "");
                startActivity(catalog);
            }
        });
        epointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent epoint = new Intent(getActivity(), EpointActivity.class);
                startActivity(epoint);
            }
        });
        epointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent epoint = new Intent(getActivity(), EpointActivity.class);
                startActivity(epoint);
            }
        });
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent redeem = new Intent(getActivity(), RedeemvouchersActivity.class);
                startActivity(redeem);
            }
        });
        redeemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent redeem = new Intent(getActivity(), RedeemvouchersActivity.class);
                startActivity(redeem);
            }
        });
        soscanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent soscan = new Intent(getActivity(), SoscanActivity.class);
                startActivity(soscan);
            }
        });
        soscanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent soscan = new Intent(getActivity(), SoscanActivity.class);
                startActivity(soscan);
            }
        });

        // The NEWS preference is stored here so that onCreateOptionsMenu can decide later whether
        // the news badge may appear.
        newsStatus = AppUtils.getPreference(getActivity(), "NEWS");

        // Each flag is compared with equals, so these getters must return non-null strings; a null
        // would throw NullPointerException before the view is returned.
        discountStatus = AppUtils.getEsodexoDiscountPass();
        catalogStatus = AppUtils.getCatalogRedemption();
        ePassStatus = AppUtils.getEpassRedemption();
        redeemStatus = AppUtils.getRedeemVouchers();

        // Sections are only ever switched to VISIBLE here. Any value other than "1" leaves a
        // section with whatever visibility the layout gives it.
        if (discountStatus.equals("1")){
            esodexoDiscountLayout.setVisibility(View.VISIBLE);
        }
        if (catalogStatus.equals("1")){
            catalogRedemptionLayout.setVisibility(View.VISIBLE);
        }
        if (ePassStatus.equals("1")){
            epassRelativeLayout.setVisibility(View.VISIBLE);
            epassLayout.setVisibility(View.VISIBLE);
        }
        if (redeemStatus.equals("1")){
            redeemVouchersLayout.setVisibility(View.VISIBLE);
        }

        // This runs last, once every label field has been bound.
        applyTextColors();

        return myfragmentView;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        // The host calls this only because onCreate passed true to setHasOptionsMenu.
        inflater.inflate(R.menu.main, menu);

        // store the menu item so it can be easily modified
        final MenuItem notificationItem = menu.findItem(R.id.action_notification);

        // Example: newsStatus "1" and a count of 3 gives the badge layout with the text "3". A
        // count of 0, or any newsStatus other than "1", gives the empty layout without badge text.
        if (newsStatus.equals("1")){
            if (notificationCount > 0) {

                // Setting an action view replaces the item's default icon, so taps land on views
                // inside the inflated layout.
                MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_icon);

                // This is the same item as notificationItem, now carrying the inflated action view.
                MenuItem menuItem = menu.findItem(R.id.action_notification);
                View actionView = menuItem.getActionView();
                notificationBadgeCount = (TextView) actionView.findViewById(R.id.badge_notification_2);

                notificationBadgeCount.setText(String.valueOf(notificationCount));

                notificationIcon = (ImageView) actionView.findViewById(R.id.badge_notification_1);

                // The listener goes on the icon because taps on a custom action view are handled
                // by its own views and not passed to onOptionsItemSelected.
                notificationIcon.setOnClickListener(createNotificationClickListener());
            }
            else {
                // The empty layout also has an icon with id badge_notification_1, so both branches
                // wire it the same way.
                MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_empty);

                MenuItem menuItem = menu.findItem(R.id.action_notification);
                View actionView = menuItem.getActionView();

                notificationIcon = (ImageView) actionView.findViewById(R.id.badge_notification_1);

                notificationIcon.setOnClickListener(createNotificationClickListener());
            }
        }
        else{
            MenuItemCompat.setActionView(notificationItem, R.layout.action_bar_notification_empty);

            MenuItem menuItem = menu.findItem(R.id.action_notification);
            View actionView = menuItem.getActionView();

            notificationIcon = (ImageView) actionView.findViewById(R.id.badge_notification_1);

            notificationIcon.setOnClickListener(createNotificationClickListener());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            // Returning true consumes the event for this item. Navigation itself comes from the
            // icon listener set in onCreateOptionsMenu.
            case R.id.action_notification:

                return true;
            default:
                // Every other item falls through to the default Fragment handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host never asks this fragment for its menu, and the notification
        // icon would not appear.
        setHasOptionsMenu(true);
    }
}
