/*
 * Tests the account tab and the profile photo flow against the test server. It checks the member's
 * name, number and photo, the screen each row or button opens, and the chat link. It then follows
 * a photo picked from the gallery or camera through the storage permission prompt to the upload
 * screen. That screen is driven by feeding results to the intents it starts for result, and the
 * tests decode the Base64 photo the server stored to check its size. png and shown are also used
 * by MemberTest for its logo checks.
 */
package com.garladex.rewardclub;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.garladex.rewardclub.activity.EditprofileActivity;
import com.garladex.rewardclub.activity.HelpsupportActivity;
import com.garladex.rewardclub.activity.HistoryActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.activity.PointransactionActivity;
import com.garladex.rewardclub.activity.TestimoniActivity;
import com.garladex.rewardclub.activity.UploadprofilepicActivity;
import com.garladex.rewardclub.activity.fragment.ProfileFragment;
import com.garladex.rewardclub.components.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ProfileTest extends ServerTestCase {
    /** Logs in, lets the home tab's getCms store the member's data, then opens the account tab. */
    static ProfileFragment accountTab() throws Exception {
        // The first member screen is built only so its home tab stores the member's data. CLIENTDB
        // appearing marks that as done, and only then is the screen reopened on the account tab.
        loginAs(EMAIL, PASSWORD);
        AppUtils.putPreference(context(), "HOME_LOGO", "");
        Robolectric.buildActivity(MemberActivity.class).setup();
        waitUntil(() -> AppUtils.getPreference(context(), "CLIENTDB").length() > 0);
        return accountTab(new Intent(context(), MemberActivity.class).putExtra("from", "editprofile"));
    }

    /** Starts MemberActivity with the intent; it must land on the account tab. */
    static ProfileFragment accountTab(Intent intent) {
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
        // The account tab is page 1 of the pager; any other current page fails here.
        assertEquals(1, ((ViewPager) member.findViewById(R.id.viewpager)).getCurrentItem());
        for (Fragment f : member.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) {
                return (ProfileFragment) f;
            }
        }
        throw new AssertionError("no account tab");
    }

    static Bitmap shown(View root, int id) {
        // Expects the image view to hold a BitmapDrawable; any other drawable type fails the cast.
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the bitmap is blank and only its
        // size matters.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private JSONObject andi() throws Exception {
        // Holds the member record whose photo the tests set and read back.
        return server.state.getJSONArray("members").getJSONObject(0);
    }

    /** Taps the avatar and picks an item of the "Add Photo" dialog. */
    private static void pickPhoto(ProfileFragment profile, int item) {
        profile.getView().findViewById(R.id.profile_image).performClick();
        // The taps open the photo picker. As the tests below use it, item 0 leads to the camera, 1
        // to the gallery and 2 cancels.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Photo", shadowOf(picker).getTitle().toString());
        shadowOf(picker).clickOnItem(item);
    }

    /** Answers the system's permission prompt, whose result the activity hands on to the requester. */
    private static void answerPermission(Activity activity, boolean grant) {
        // Robolectric records the request and starts an intent for the prompt. The test takes that
        // intent and returns the names and results in the extras the activity reads back, as the
        // system prompt would.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        if (grant) {
            // Granting before the result arrives keeps later permission checks in line with the
            // answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        }
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void accountTabShowsMemberAndOpensEachScreen() throws Exception {
        // A 40 by 20 photo is put on the server before the tab loads, so the avatar's width of 40
        // shows it comes from that photo.
        String photo = Base64.encodeToString(png(40, 20), Base64.DEFAULT);
        andi().put("photo", photo);
        ProfileFragment profile = accountTab();
        View root = profile.getView();
        assertEquals("Andi Pratama", text(root, R.id.tvName));
        assertEquals("8800100001", text(root, R.id.tvMemberID));
        assertEquals(40, shown(root, R.id.profile_image).getWidth());

        // Each screen has a button and a row that open it, and both must start the same screen.
        // Only the edit profile screen gets the member id and name as extras.
        int[][] rows = {{R.id.btnEditProfile, R.id.linearLayout1}, {R.id.btnPoint, R.id.linearLayout2},
                {R.id.btnHistory, R.id.linearLayout3}, {R.id.btnTestimoni, R.id.lLtestimoni},
                {R.id.btnHelp, R.id.lLhelp}};
        Class<?>[] screens = {EditprofileActivity.class, PointransactionActivity.class, HistoryActivity.class,
                TestimoniActivity.class, HelpsupportActivity.class};
        Activity member = profile.getActivity();
        for (int i = 0; i < rows.length; i++) {
            for (int id : rows[i]) {
                root.findViewById(id).performClick();
                Intent next = shadowOf(member).getNextStartedActivity();
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
                if (i == 0) {
                    assertEquals("8800100001", next.getStringExtra("memberid"));
                    assertEquals("Andi Pratama", next.getStringExtra("membername"));
                }
            }
        }
        // The tab keeps the photo it showed under PROFILE_IMAGE.
        assertEquals(photo, AppUtils.getPreference(context(), "PROFILE_IMAGE"));
        String chat = AppUtils.getPreference(context(), "CHAT_URL");
        assertTrue(chat, chat.startsWith("http://") && chat.endsWith("/chat"));
        // The chat button and row both open the chat URL with a view intent rather than a screen
        // of the app.
        for (int id : new int[] {R.id.btnChat, R.id.lLchat}) {
            root.findViewById(id).performClick();
            Intent next = shadowOf(member).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(Uri.parse(chat), next.getData());
        }
    }

    @Test
    public void galleryPhotoIsRotatedAndUploaded() throws Exception {
        ProfileFragment profile = accountTab();
        Activity member = profile.getActivity();
        // Item 1 is the gallery; granting the permission starts the upload screen and finishes the
        // member screen.
        pickPhoto(profile, 1);
        answerPermission(member, true);
        Intent next = shadowOf(member).getNextStartedActivity();
        assertEquals(UploadprofilepicActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(member.isFinishing());

        UploadprofilepicActivity upload = Robolectric.buildActivity(UploadprofilepicActivity.class, next).setup().get();
        // The upload screen asks for content at once. The test answers with a file URI to a 200 by
        // 100 PNG written to the cache.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(context().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(200, 100));
        }
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Bitmap picked = shown(upload.getWindow().getDecorView(), R.id.imageView);
        assertTrue(picked.getWidth() > picked.getHeight());
        // A quarter turn swaps the sides, so the new height equals the old width.
        upload.findViewById(R.id.btnRotate).performClick();
        Bitmap rotated = shown(upload.getWindow().getDecorView(), R.id.imageView);
        assertEquals(picked.getWidth(), rotated.getHeight());
        upload.findViewById(R.id.btnUpload).performClick();
        waitUntil(upload::isFinishing);

        assertEquals(context().getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        String stored = andi().getString("photo");
        byte[] bytes = Base64.decode(stored, Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The photo sent is 300 high; after the rotation it is taller than wide, so its width
        // stays under 200.
        assertEquals(300, sent.getHeight());
        assertTrue(sent.getWidth() < 200);
        // The stored preference matches the server copy, and the account tab the upload screen
        // returns to shows the sent width.
        assertEquals(stored, AppUtils.getPreference(context(), "MEMBER_PHOTO"));
        ProfileFragment back = accountTab(shadowOf(upload).getNextStartedActivity());
        assertEquals(sent.getWidth(), shown(back.getView(), R.id.profile_image).getWidth());
    }

    @Test
    public void permissionFlowReachesUploadScreenOnceGranted() throws Exception {
        ProfileFragment profile = accountTab();
        Activity member = profile.getActivity();
        pickPhoto(profile, 0);
        // A refusal without rationale shows a toast and starts nothing.
        answerPermission(member, false);
        assertEquals(context().getString(R.string.read_files_permission_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(member).getNextStartedActivity());

        // After one refusal the system offers the rationale and the app asks again.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        pickPhoto(profile, 0);
        answerPermission(member, true);
        Intent next = shadowOf(member).getNextStartedActivity();
        assertEquals(UploadprofilepicActivity.class.getName(), next.getComponent().getClassName());
        // Item 0 starts the upload screen in camera mode, marked by type take.
        assertEquals("take", next.getStringExtra("type"));

        // Refused for good: the app points to its settings page instead.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        // With the permission denied and no rationale, picking shows an alert instead of a prompt.
        // Its positive button opens the app's details page in the system settings.
        pickPhoto(profile, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(member).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + context().getPackageName(), next.getDataString());
    }

    @Test
    public void cancelInPhotoDialogOnlyClosesIt() throws Exception {
        // Granting up front means the picker opens without a prompt, so nothing is started for a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        ProfileFragment profile = accountTab();
        // Item 2 is the cancel choice: nothing starts and the account screen stays open.
        pickPhoto(profile, 2);
        assertNull(shadowOf(profile.getActivity()).getNextStartedActivity());
        assertFalse(profile.getActivity().isFinishing());
    }

    /** Starts the upload screen with the camera, which hands back the thumbnail. */
    private static UploadprofilepicActivity takePhoto(Bitmap thumbnail) {
        UploadprofilepicActivity upload = Robolectric.buildActivity(UploadprofilepicActivity.class,
                new Intent().putExtra("type", "take")).setup().get();
        // Camera mode starts an image capture for result, and the thumbnail comes back in the data
        // extra as a camera app returns it.
        Intent capture = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(upload).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        return upload;
    }

    @Test
    public void cameraPhotoIsUploadedAndFailureOrCancelReturnToAccountTab() throws Exception {
        // Only a session is needed here; the upload screen is built directly without the account
        // tab.
        loginAs(EMAIL, PASSWORD);
        UploadprofilepicActivity upload = takePhoto(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        upload.findViewById(R.id.btnUpload).performClick();
        waitUntil(upload::isFinishing);
        String stored = andi().getString("photo");
        byte[] bytes = Base64.decode(stored, Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A 60 by 40 thumbnail comes out 300 by 200, a fivefold scale that keeps its 3:2 shape.
        // Together with the gallery case, this fits the longer side being set to 300.
        assertEquals(300 + "x" + 200, sent.getWidth() + "x" + sent.getHeight());
        assertEquals(stored, AppUtils.getPreference(context(), "MEMBER_PHOTO"));

        // An expired session makes the upload fail. A toast shows, the server and stored photo
        // keep their earlier value, and the screen returns to the account tab.
        AppUtils.putPreference(context(), "AUTH_ID", "expired");
        UploadprofilepicActivity failing = takePhoto(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
        failing.findViewById(R.id.btnUpload).performClick();
        waitUntil(failing::isFinishing);
        assertEquals(context().getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals(stored, andi().getString("photo"));
        assertEquals(stored, AppUtils.getPreference(context(), "MEMBER_PHOTO"));
        assertEquals("editprofile", shadowOf(failing).getNextStartedActivity().getStringExtra("from"));

        // Any type other than take opens the picker. Cancelling it with no data finishes the
        // screen and returns to the account tab.
        UploadprofilepicActivity cancelled = Robolectric.buildActivity(UploadprofilepicActivity.class,
                new Intent().putExtra("type", "type")).setup().get();
        Intent pick = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals("editprofile", shadowOf(cancelled).getNextStartedActivity().getStringExtra("from"));
    }
}
