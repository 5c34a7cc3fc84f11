/*
 * Lets a member replace their profile picture. Depending on the "type" extra it first asks the
 * camera or a gallery picker for an image, shows it in an image view, lets the user turn it in
 * quarter turns, and on upload sends it to the "uploadPic" SOAP operation. The image view is the
 * hand-off between steps: onActivityResult puts the picked image there, the rotate button replaces
 * it, and the upload button reads whatever it shows into sourceBitmap before UploadTask encodes
 * and sends it off the main thread. A "00" status stores the returned photo reference in the
 * MEMBER_PHOTO preference. Each exit (cancel, back, toolbar arrow, unreadable content, upload
 * success or failure) starts MemberActivity with "from" set to "editprofile" and finishes this
 * screen.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadprofilepicActivity extends ToolbarActivity {
    UploadTask uploadTask;
    private Toolbar toolbar;
    MyButton rotateButton;
    MyButton uploadButton;
    ImageView profileImageView;
    private Uri imageUri;
    private String pickType;
    /**
     * Base64 JPEG text built on the background thread in uploadPicture and sent as the "image"
     * parameter.
     */
    private String encodedImage;
    /**
     * Empty means success. uploadPicture sets it on a transport, status or parsing failure, and
     * showUploadResult reads it on the main thread.
     */
    private String errorMessage = "";
    /**
     * pickedBitmap holds the chosen image, sourceBitmap whatever the view shows at the moment of a
     * rotate or upload, and rotatedBitmap the last quarter-turned copy.
     */
    Bitmap pickedBitmap, sourceBitmap, rotatedBitmap;

    /**
     * Colours the toolbar from the app theme (THEME2 background, TEXT1 title) and makes its up
     * arrow leave the way back does, by starting the member screen.
     */
    private void setupToolbar() {
        int theme1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int theme2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2Color = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        toolbar.setBackgroundColor(theme2Color);
        toolbar.setTitleTextColor(text1Color);
        toolbar.setTitle(R.string.uploadpic);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                intent.putExtra("from", "editprofile");
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Request code 0 routes the result to the camera branch of onActivityResult. Without an output
     * URI the camera returns only a small thumbnail bitmap in the "data" extra, and that thumbnail
     * is what the branch reads.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 0);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Scales uniformly by the smaller of the two ratios, so the result fits inside newWidth by
     * newHeight and keeps its aspect ratio. For a 900x600 source and 300x300 bounds the ratios are
     * 0.333 and 0.5, giving 300x200. Smaller sources are enlarged the same way: 150x100 also
     * becomes 300x200.
     */
    public Bitmap scaleBitmap(Bitmap srcBitmap, int newHeight, int newWidth) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        float scaleRatio = Math.min(scaleWidth, scaleHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio);
        // Passing the matrix makes createBitmap return a new bitmap at the scaled size, and the
        // true flag turns on filtering to smooth it.
        Bitmap resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    /**
     * Builds the upload payload: the image fitted into 300x300, compressed as JPEG at quality 100,
     * then turned into Base64 text. It is called from the background task, so it works only on the
     * bitmap it is given and never on views.
     */
    public String encodeBitmap(Bitmap bitmapOriginal) {
        Bitmap bitmap = scaleBitmap(bitmapOriginal, 300, 300);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] byte_arr = outputStream.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks.
        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        return image_str;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {                                                                       // camera result
                imageUri = data.getData();
                // This thumbnail is what gets shown and, unless rotated, later uploaded.
                pickedBitmap = (Bitmap) data.getExtras().get("data");
                profileImageView.setImageBitmap(pickedBitmap);
            }
            if (requestCode == 1) {                                                                       // gallery result
                imageUri = data.getData();
                try {
                    System.gc();
                    // Asks for a subsampled decode rather than full resolution, which cuts memory
                    // use for large gallery photos. The upload is then built from this smaller
                    // bitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize=3;
                    InputStream stream = getBaseContext().getContentResolver().openInputStream(imageUri);
                    pickedBitmap = BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    profileImageView.setImageBitmap(pickedBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Content that cannot be opened returns to the account tab, as a cancel does.
                    Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                    intent.putExtra("from", "editprofile");
                    startActivity(intent);
                    finish();
                }
            } else if (requestCode == 2) {
                Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
                profileImageView.setImageBitmap(bitmap);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
            intent.putExtra("from", "editprofile");
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        intent.putExtra("from", "editprofile");
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadprofilepic);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        rotateButton = findViewById(R.id.btnRotate);
        uploadButton = findViewById(R.id.btnUpload);
        profileImageView = findViewById(R.id.imageView);
        Intent intent = getIntent();
        pickType = intent.getStringExtra("type");
        // The caller must supply a "type" extra. "take" opens the camera, and any other value
        // opens the gallery.
        if (pickType.equals("take")) {
            openCamera();
        } else {
            openGallery();
        }

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back whatever the view currently shows, so taps accumulate: each one turns
                // the previous result another 90 degrees clockwise, and a 300x200 image becomes
                // 200x300.
                BitmapDrawable drawable = (BitmapDrawable) profileImageView.getDrawable();
                sourceBitmap = drawable.getBitmap();
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                profileImageView.setImageBitmap(rotatedBitmap);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The displayed bitmap, including any rotation, is captured here on the main
                // thread before the task reads it in the background.
                BitmapDrawable drawable = (BitmapDrawable) profileImageView.getDrawable();
                sourceBitmap = drawable.getBitmap();
                uploadTask = new UploadTask();
                uploadTask.execute();
            }
        });
    }

    /**
     * Runs the upload off the main thread behind a progress dialog the user cannot cancel.
     * doInBackground and onPostExecute hand off to uploadPicture and showUploadResult, which share
     * their result through the activity's errorMessage field.
     */
    private class UploadTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(UploadprofilepicActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Void result = uploadPicture(voids);
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            showUploadResult(result);
        }

        /**
         * Sends auth_id and member_id from stored preferences plus the encoded bitmap to
         * uploadPic. A transport error, a status other than "00" (reason taken from "error"), or
         * any JSON exception each leave errorMessage non-empty. Only a "00" status stores
         * memberPhoto.
         */
        protected Void uploadPicture(Void... voids) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            String member_id = AppUtils.getPreference(UploadprofilepicActivity.this, "MEMBER_ID");
            String auth_id = AppUtils.getPreference(UploadprofilepicActivity.this, "AUTH_ID");
            encodedImage = encodeBitmap(sourceBitmap);
            Pair<String, String> pair = new Pair<String, String>("auth_id", auth_id);
            params.add(pair);
            pair = new Pair<String, String>("member_id", member_id);
            params.add(pair);
            pair = new Pair<String, String>("image", encodedImage);
            params.add(pair);
            SoapCall soapCall = new SoapCall("uploadPic", params);
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String soapResponse = soapCall.response;
                try {
                    JSONObject rootJSONObject = new JSONObject(soapResponse);
                    String statusCode = rootJSONObject.getString("status");
                    if (statusCode.equals("00")) {
                        String memberPhoto = rootJSONObject.getString("memberPhoto");
                        AppUtils.putPreference(UploadprofilepicActivity.this, "MEMBER_PHOTO", memberPhoto);
                    } else {
                        errorMessage = rootJSONObject.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread. It dismisses the dialog and shows either the saved toast or a
         * generic error toast, without the server's text, and in both cases returns to the member
         * screen.
         */
        protected void showUploadResult(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (!isCancelled()) {
                if (errorMessage.length() == 0) {
                    Toast.makeText(UploadprofilepicActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                    intent.putExtra("from", "editprofile");
                    startActivity(intent);
                    finish();
                } else {
                    String toastText = getResources().getString(R.string.error_occurred);
                    Toast.makeText(UploadprofilepicActivity.this, toastText, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
                    intent.putExtra("from", "editprofile");
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
