/*
 * Shows the signed-in member's profile screen. onCreateView reads the name, id and Base64 photo
 * from stored preferences, decodes a shrunk avatar, and makes each row and its button open the
 * same screen. Tapping the avatar opens a take-or-choose dialog that stores the choice in
 * pickAction. checkStoragePermission then either lets openUploadActivity run at once or asks for
 * read-storage permission, and onRequestPermissionsResult finishes that same path once it is
 * granted. onCreate turns on the options menu, and onCreateOptionsMenu picks the notification icon
 * layout from notificationFlag and notificationCount.
 */
package com.garladex.rewardclub.activity.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.EditprofileActivity;
import com.garladex.rewardclub.activity.HelpsupportActivity;
import com.garladex.rewardclub.activity.HistoryActivity;
import com.garladex.rewardclub.activity.NotificationandNewsActivity;
import com.garladex.rewardclub.activity.PointransactionActivity;
import com.garladex.rewardclub.activity.TestimoniActivity;
import com.garladex.rewardclub.activity.UploadprofilepicActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.AppUtils.ColorTheme;
import com.garladex.rewardclub.components.SerializableBase;

import java.io.ByteArrayInputStream;

public class ProfileFragment extends Fragment {
	ImageView profileImage, notificationBadgeIcon, photoDialogImage;
	RelativeLayout headerLayout;
	LinearLayout editProfileLayout, pointLayout, historyLayout, testimoniLayout,
			helpLayout, chatLayout;
	TextView nameText, memberIdText, photoText, editProfileLabel,
			pointLabel, historyLabel, testimoniLabel, helpLabel, chatLabel;
	ImageButton editProfileButton, pointButton, testimoniButton, historyButton,
			helpButton, chatButton;
	/**
	 * notificationFlag starts as "" so that the equals call in onCreateOptionsMenu has a value to
	 * test. The other three strings are filled from preferences in onCreateView, and the edit
	 * listeners read them.
	 */
	String memberName, memberId, memberPhoto, notificationFlag = "";
	/**
	 * photoBytes holds the stored photo decoded once in onCreateView. imageBytes is decoded again
	 * from the hidden text each time the edit row is tapped.
	 */
	byte[] photoBytes, imageBytes;
	Bitmap photoBitmap;
	/**
	 * Holds "take", "type" or "" after Cancel. openUploadActivity reads it, possibly later from
	 * the permission callback, so the dialog must set it before the permission check runs.
	 */
	private String pickAction;
	/**
	 * Within this class it is only read, when it is written into the saved instance state.
	 */
	SerializableBase homeData;
	/**
	 * Count shown on the notification badge; only values above zero select the layout that shows a
	 * number.
	 */
	private int notificationCount;
	TextView notificationCountText;
	/**
	 * Shared by both requestPermissions calls and the switch in onRequestPermissionsResult. Being
	 * a final constant lets it serve as a case label.
	 */
	private final int permissionRequestCode = 100;

	/**
	 * Builds a new listener for each call. Every notification layout picked in onCreateOptionsMenu
	 * attaches one to its icon, and that icon, not onOptionsItemSelected, opens the notifications
	 * screen.
	 */
	private OnClickListener notificationClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent notificationIntent = new Intent(getActivity(),
						NotificationandNewsActivity.class);
				startActivity(notificationIntent);
			}
		};
	}

	/**
	 * Must run after onCreateView has found all the views, because it writes to the label fields
	 * and would fail on null ones. The six row labels plus the name and member id all get the grey
	 * resource colour.
	 */
	private void applyThemeColors() {
		int themeColor = AppUtils.getThemeColor(ColorTheme.THEME1);
		int textColor = AppUtils.getThemeColor(ColorTheme.TEXT1);

		int secondaryThemeColor = AppUtils.getThemeColor(ColorTheme.THEME2);
		int secondaryTextColor = AppUtils.getThemeColor(ColorTheme.TEXT2);
		editProfileLabel.setTextColor(getResources().getColor(R.color.colorGrey));
		pointLabel.setTextColor(getResources().getColor(R.color.colorGrey));
		historyLabel.setTextColor(getResources().getColor(R.color.colorGrey));
		helpLabel.setTextColor(getResources().getColor(R.color.colorGrey));
		chatLabel.setTextColor(getResources().getColor(R.color.colorGrey));
		testimoniLabel.setTextColor(getResources().getColor(R.color.colorGrey));
		nameText.setTextColor(getResources().getColor(R.color.colorGrey));
		memberIdText.setTextColor(getResources().getColor(R.color.colorGrey));
	}

	/**
	 * Each choice is recognised by comparing its label text. Renaming an entry in items without
	 * changing the matching equals check would leave pickAction unset for that choice.
	 */
	private void showPhotoPicker() {
		final CharSequence[] items = { "Take Photo", "Choose from Library",
				"Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Add Photo");
		// A new ImageView is built on each call and shown inside the dialog. Its margins are 30,
		// 20, 30 and 0 pixels.
		photoDialogImage = new ImageView(getActivity());
		photoDialogImage.setId(R.id.imageView);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		params.setMargins(30, 20, 30, 0);
		photoDialogImage.setLayoutParams(params);
		builder.setView(photoDialogImage);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					pickAction = "take";
				} else if (items[item].equals("Choose from Library")) {
					pickAction = "type";
				} else if (items[item].equals("Cancel")) {
					// Cancel clears the choice and returns before the permission check, so no
					// permission request or upload screen follows.
					pickAction = "";
					dialog.dismiss();
					return;
				}
				// Runs after Take Photo or Choose from Library, so pickAction is already set when
				// openUploadActivity reads it, either here or after the permission result.
				if (ProfileFragment.this.checkStoragePermission()) {
					openUploadActivity();
				}
			}
		});
		builder.show();
	}

	/**
	 * Starts the upload screen with the chosen action ("take" or "type") under the "type"
	 * extra, then finishes the host activity, so this screen is not kept behind it.
	 */
	private void openUploadActivity() {
		Intent uploadIntent = new Intent(getActivity(),
				UploadprofilepicActivity.class);
		uploadIntent.putExtra("type", pickAction);
		startActivity(uploadIntent);
		getActivity().finish();
	}

	/**
	 * Returns true only when READ_EXTERNAL_STORAGE is already granted, so the caller can continue
	 * at once. Otherwise it returns false after one of three actions: asking again when a
	 * rationale is due, asking for the first time, or showing a dialog that leads to the app
	 * settings. After a false result the flow only goes on through onRequestPermissionsResult.
	 */
	private boolean checkStoragePermission() {
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// This preference tells "never asked" apart from "denied for good", because
			// shouldShowRequestPermissionRationale returns false in both cases.
			final String FIRST_ASKED_PERMISSION = "FIRST_ASKED_PERMISSION";
			String checkFirstAsked = AppUtils.getPreference(
					getContext(), FIRST_ASKED_PERMISSION);
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
						, permissionRequestCode);
			} else {
				// An empty stored value counts as never asked. Once "YES" is written, later
				// denials without a rationale fall through to the settings dialog instead of a new
				// request.
				if (checkFirstAsked.equals("")) {
					AppUtils.putPreference(
							getContext(), FIRST_ASKED_PERMISSION
							, "YES"
					);
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
							, permissionRequestCode);
				} else {
					// Permission was denied before: point the user to the app settings
					AlertDialog.Builder alertDialogBuilder
							= new AlertDialog.Builder(getActivity());
					alertDialogBuilder
							.setMessage(R.string.read_files_permission_required)
							.setTitle(R.string.permission_required);
					alertDialogBuilder.setPositiveButton(
							R.string.go_to_setting
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog
										, int which) {
									// Opens this app's own details page in system settings, built
									// from a package: URI holding the host's package name.
									Intent intent =
											new Intent(
													Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
													Uri.fromParts("package",
															getActivity().getPackageName(), null)
											);
									// FLAG_ACTIVITY_NEW_TASK makes the settings page start in its
									// own task.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							}
					);
					// Cancel only closes the dialog. checkStoragePermission has already returned
					// false, so the upload screen is not opened.
					alertDialogBuilder.setNegativeButton(
							R.string.cancel
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog
										, int which) {
								}
							}
					);
					AlertDialog alertDialog
							= alertDialogBuilder.create();
					alertDialog.show();
				}
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_myaccount,
				container, false);

		headerLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
		memberIdText = (TextView) rootView.findViewById(R.id.tvMemberID);
		nameText = (TextView) rootView.findViewById(R.id.tvName);
		photoText = (TextView) rootView.findViewById(R.id.tvImg);
		editProfileButton = (ImageButton) rootView
				.findViewById(R.id.btnEditProfile);
		pointButton = (ImageButton) rootView.findViewById(R.id.btnPoint);
		testimoniButton = (ImageButton) rootView
				.findViewById(R.id.btnTestimoni);
		historyButton = (ImageButton) rootView.findViewById(R.id.btnHistory);
		helpButton = (ImageButton) rootView.findViewById(R.id.btnHelp);
		chatButton = (ImageButton) rootView.findViewById(R.id.btnChat);
		editProfileLabel = (TextView) rootView.findViewById(R.id.tvEditProfile);
		pointLabel = (TextView) rootView.findViewById(R.id.point);
		historyLabel = (TextView) rootView.findViewById(R.id.history);
		testimoniLabel = (TextView) rootView.findViewById(R.id.testimoni);
		helpLabel = (TextView) rootView.findViewById(R.id.help);
		chatLabel = (TextView) rootView.findViewById(R.id.chat);
		profileImage = (ImageView) rootView
				.findViewById(R.id.profile_image);

		editProfileLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout1);
		pointLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
		historyLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout3);
		testimoniLayout = (LinearLayout) rootView.findViewById(R.id.lLtestimoni);
		helpLayout = (LinearLayout) rootView.findViewById(R.id.lLhelp);
		chatLayout = (LinearLayout) rootView.findViewById(R.id.lLchat);

		// The name and id read here are captured by the edit listeners below, so they stay as read
		// when the view was created.
		memberName = AppUtils.getPreference(getActivity(),
				"MEMBER_NAME");
		memberId = AppUtils.getPreference(getActivity(), "MEMBER_ID");
		memberPhoto = AppUtils.getPreference(getActivity(),
				"MEMBER_PHOTO");

		nameText.setText(memberName);
		memberIdText.setText(memberId);

		// The stored photo is Base64 text. A value that is not valid Base64 makes Base64.decode
		// throw an IllegalArgumentException.
		photoBytes = Base64.decode(memberPhoto, Base64.DEFAULT);
		System.gc();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Measures the photo first, then asks for a sample size aimed at about 100 by 100
		// pixels, to keep the decoded avatar small.
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass returns no bitmap and only fills in the width and
		// height that calculateInSampleSize reads.
		BitmapFactory.decodeStream(new ByteArrayInputStream(photoBytes), null, options);
		options.inSampleSize = AppUtils.calculateInSampleSize(options, 100, 100);
		options.inJustDecodeBounds = false;
		// A new stream is needed because the measuring pass already read the first one to its end.
		photoBitmap = BitmapFactory
				.decodeStream(new ByteArrayInputStream(photoBytes), null,
						options);

		// The hidden text view keeps the Base64 photo for the edit screens
		photoText.setText(memberPhoto);

		profileImage.setImageBitmap(photoBitmap);

		// The button saves the photo text under PROFILE_IMAGE and sends only the id and name. The
		// edit row below sends the photo bytes as the "image" extra instead.
		editProfileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String profileImg = photoText.getText().toString();
				AppUtils.putPreference(getActivity(),
						"PROFILE_IMAGE", profileImg);
				Intent editProfileIntent = new Intent(getActivity(),
						EditprofileActivity.class);
				editProfileIntent.putExtra("memberid", memberId);
				editProfileIntent.putExtra("membername", memberName);
				startActivity(editProfileIntent);
			}
		});

		editProfileLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the photo back from the hidden text view, not from memberPhoto, and
				// decodes it again on each tap.
				String image = photoText.getText().toString();
				imageBytes = Base64
						.decode(image, Base64.DEFAULT);

				Intent editProfileIntent = new Intent(getActivity(),
						EditprofileActivity.class);
				editProfileIntent.putExtra("memberid", memberId);
				editProfileIntent.putExtra("membername", memberName);
				editProfileIntent.putExtra("image", imageBytes);
				startActivity(editProfileIntent);
			}
		});

		// The button and the row (layout) of each section start the same screen, so a tap on
		// either one works; changing a destination means updating both listeners.
		pointButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent pointIntent = new Intent(getActivity(),
						PointransactionActivity.class);
				startActivity(pointIntent);
			}
		});

		pointLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent pointIntent = new Intent(getActivity(),
						PointransactionActivity.class);
				startActivity(pointIntent);
			}
		});

		testimoniButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent testimoniIntent = new Intent(getActivity(),
						TestimoniActivity.class);
				startActivity(testimoniIntent);
			}
		});

		testimoniLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent testimoniIntent = new Intent(getActivity(),
						TestimoniActivity.class);
				startActivity(testimoniIntent);
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent helpIntent = new Intent(getActivity(),
						HelpsupportActivity.class);
				startActivity(helpIntent);
			}
		});

		helpLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent helpIntent = new Intent(getActivity(),
						HelpsupportActivity.class);
				startActivity(helpIntent);
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent historyIntent = new Intent(getActivity(),
						HistoryActivity.class);
				startActivity(historyIntent);
			}
		});

		historyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent historyIntent = new Intent(getActivity(),
						HistoryActivity.class);
				startActivity(historyIntent);
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chat address is read from preferences at click time, so a newer stored value
				// applies without rebuilding the view. It is opened with ACTION_VIEW.
				String CHAT_URL = AppUtils.getPreference(getActivity(),
						"CHAT_URL");
				Uri uri = Uri.parse(CHAT_URL);
				Intent chatIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(chatIntent);
			}
		});

		chatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String CHAT_URL = AppUtils.getPreference(getActivity(),
						"CHAT_URL");
				Uri uri = Uri.parse(CHAT_URL);
				Intent chatIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(chatIntent);
			}
		});

		// Tapping the avatar is the only entry into the photo dialog and permission flow.
		profileImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPicker();
			}


		});

		applyThemeColors();

		return rootView;
	}

	/**
	 * Runs after a permission request from checkStoragePermission. When access is granted it
	 * continues with the pickAction stored by the dialog. The length check matters because an
	 * interrupted request can deliver empty result arrays, which would otherwise be indexed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case permissionRequestCode:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openUploadActivity();
				} else {
					Toast.makeText(getContext(),
							R.string.read_files_permission_required,
							Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * Only flag "1" with a positive count uses the badge layout, which shows the number. For
	 * example, flag "1" with count 3 shows "3". Flag "1" with count 0, or any other flag, uses the
	 * empty layout. Every branch looks up the custom action view again and wires its icon to the
	 * notifications listener.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);

		MenuItem mi = menu.findItem(R.id.action_notification);

		if (notificationFlag.equals("1")) {
			if (notificationCount > 0) {
				MenuItemCompat.setActionView(mi, R.layout.action_bar_notification_icon);
				View actionView = menu.findItem(R.id.action_notification)
						.getActionView();
				notificationCountText = (TextView) actionView
						.findViewById(R.id.badge_notification_2);
				notificationCountText.setText(String.valueOf(notificationCount));

				notificationBadgeIcon = (ImageView) actionView
						.findViewById(R.id.badge_notification_1);
				notificationBadgeIcon
						.setOnClickListener(notificationClickListener());
			} else {
				MenuItemCompat.setActionView(mi, R.layout.action_bar_notification_empty);
				View actionView = menu.findItem(R.id.action_notification)
						.getActionView();
				notificationBadgeIcon = (ImageView) actionView
						.findViewById(R.id.badge_notification_1);
				notificationBadgeIcon
						.setOnClickListener(notificationClickListener());
			}
		} else {
			MenuItemCompat.setActionView(mi, R.layout.action_bar_notification_empty);
			View actionView = menu.findItem(R.id.action_notification)
					.getActionView();
			notificationBadgeIcon = (ImageView) actionView
					.findViewById(R.id.badge_notification_1);
			notificationBadgeIcon
					.setOnClickListener(notificationClickListener());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The notification item is consumed here without doing anything; navigation happens
		// through the icon listener set in onCreateOptionsMenu.
		if (item.getItemId() == R.id.action_notification) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the host would never call onCreateOptionsMenu for this fragment, and
		// the notification icon would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// homeData is saved under the key "homeData" before the fragment's own state is written by
		// super.
		outState.putSerializable("homeData", homeData);
		super.onSaveInstanceState(outState);
	}
}
