/*
 * Hosts the start screen, from which the user picks a photo from the gallery or camera, or opens
 * the canvas, cloud sample, more-apps or call-to-action screens. Each of the first four buttons
 * maps to a request code. checkStoragePermission asks for write access only below Android 10 and
 * only without the grant, and either it or onRequestPermissionsResult hands the code to
 * dispatchAction. Gallery, photo picker and camera results all end in openImagePreprocess, which
 * passes the image URI as intent data. The three launchers are registered in onCreate before any
 * click can use them, and a banner ad is added only for non-pro users.
 */
package com.garvelix.pencilsketch.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvelix.pencilsketch.R;

import java.io.File;
import java.io.IOException;

import ads.BannerAd;
import billing.BillingManager;
import util.AppPreferences;
import util.CallToAction;

/**
 * @noinspection unused
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Launcher for the ACTION_GET_CONTENT chooser used below Android 11; its result goes to
     * handleGalleryResult.
     */
    private ActivityResultLauncher<Intent> galleryActivityResultLauncher;
    /**
     * Target file for the camera. createCaptureUri sets it before each launch, and
     * handleCameraResult reads it. It is kept in the saved state, as the activity may be recreated
     * while the camera is open.
     */
    private Uri tempCameraImageUri;
    /**
     * Launcher for the capture intent; its result goes to handleCameraResult.
     */
    private ActivityResultLauncher<Intent> cameraActivityResultLauncher;
    /**
     * Launcher for the system photo picker used from Android 11 on; it yields a Uri, or null when
     * the user backs out.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;

    /**
     * Request codes double as action selectors: the same value goes to requestPermissions and
     * later to dispatchAction, so each must stay distinct from the others and from 5000, the
     * notification request.
     */
    static final int GALLERY_PERMISSION_CODE = 1000;
    static final int CAMERA_PERMISSION_CODE = 2000;
    static final int CANVAS_PERMISSION_CODE = 3000;
    static final int CLOUD_SAMPLE_PERMISSION_CODE = 4000;

    /**
     * Creates a fresh target file before each launch, so a second photo does not overwrite the
     * first. Any failure, such as an IOException from createTempFile, is only logged, and the
     * camera is not opened.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            createCaptureUri();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraImageUri);
            cameraIntent.putExtra("return-data", true);
            cameraActivityResultLauncher.launch(cameraIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty, uniquely named .jpg (capture_<millis> plus random digits) in the app's
     * external Pictures directory, then turns it into a content URI through the app's FileProvider
     * authority, so the camera app receives a content URI rather than a file path.
     */
    private void createCaptureUri() throws IOException {
        File captureFileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File tempImageFile = File.createTempFile(
                "capture_" + System.currentTimeMillis(),
                ".jpg",
                captureFileDir
        );
        tempCameraImageUri = FileProvider.getUriForFile(
                this,
                "com.garvelix.pencilsketch.FileProvider",
                tempImageFile
        );
    }

    /**
     * Keeps the bottom bar background clear of the system bars by applying the inset margins again
     * on each insets pass.
     */
    private void applyBottomBarInsets() {
        View bottomBarBackground = findViewById(R.id.bottom_bar_bg);
        ViewCompat.setOnApplyWindowInsetsListener(bottomBarBackground, (view, windowInsets) -> applyInsetMargins(view, windowInsets));
    }

    /**
     * Picks one of three backgrounds from the clock: millis % 3 gives 0, 1 or 2. For example, 1234
     * ms gives 1 and image_2, while 0 falls to the default, image_1.
     */
    private void showRandomImage() {
        ImageView imageView = findViewById(R.id.imageView_bg);
        int randomNumber = (int) (System.currentTimeMillis() % 3);
        switch (randomNumber) {
            case 1:
                imageView.setImageResource(R.drawable.image_2);
                break;
            case 2:
                imageView.setImageResource(R.drawable.image_3);
                break;
            default:
                imageView.setImageResource(R.drawable.image_1);
        }
    }

    /**
     * The four system bar insets become the view's margins, and the insets are consumed so
     * children do not apply them again; the cast needs MarginLayoutParams.
     */
    private static WindowInsetsCompat applyInsetMargins(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.leftMargin = insets.left;
        mlp.bottomMargin = insets.bottom;
        mlp.rightMargin = insets.right;
        mlp.topMargin = insets.top;
        view.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * A cancelled pick, meaning any code other than RESULT_OK, does nothing; an OK result without
     * a URI shows the unknown error toast.
     */
    private void handleGalleryResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            Uri imageUri = data == null ? null : data.getData();
            if (imageUri != null) {
                openImagePreprocess(imageUri);
            } else {
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The camera writes into tempCameraImageUri instead of returning a URI, so the stored field is
     * used; it is null if neither createCaptureUri nor the saved state set it.
     */
    private void handleCameraResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (tempCameraImageUri != null) {
                openImagePreprocess(tempCameraImageUri);
            } else {
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The photo picker returns null when the user closes it without choosing, and that case is
     * ignored silently.
     */
    private void handlePickedUri(Uri uri) {
        if (uri != null) {
            openImagePreprocess(uri);
        }
    }

    /**
     * Every image source ends here; the next screen receives the image only as the intent's data
     * URI.
     */
    private void openImagePreprocess(Uri imageUri) {
        Intent intent = new Intent(this, ImagePreprocessActivity.class);
        intent.setData(imageUri);
        startActivity(intent);
    }

    /**
     * Runs the action behind a request code once permission is settled; unknown codes, including
     * 5000 from a granted notification request, do nothing.
     */
    private void dispatchAction(int requestCode) {
        switch (requestCode) {
            case GALLERY_PERMISSION_CODE:
                pickFromGallery();
                break;
            case CAMERA_PERMISSION_CODE:
                launchCamera();
                break;
            case CANVAS_PERMISSION_CODE:
                startActivity(new Intent(this, CanvasActivity.class));
                break;
            case CLOUD_SAMPLE_PERMISSION_CODE:
                startActivity(new Intent(this, CloudSampleActivity.class));
                break;
            default:
                break;
        }
    }

    private void pickFromGallery() {
        // From Android 11 the system photo picker needs no storage permission and returns a Uri
        // directly; older versions fall back to a GET_CONTENT chooser limited to openable images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pickMediaLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryActivityResultLauncher.launch(intent);
        }
    }

    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why
     * onCreate calls this; registering later throws.
     */
    private void registerLaunchers() {
        galleryActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleGalleryResult(result)
        );
        cameraActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleCameraResult(result)
        );
        pickMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                this::handlePickedUri
        );
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
     * request.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5000);
        }
    }

    /**
     * Below Android 10, a missing write permission is requested, and the answer arrives in
     * onRequestPermissionsResult under the same code. From Android 10 on, or when the permission
     * is already granted, the action runs at once.
     */
    private void checkStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // permission granted or not required
            dispatchAction(requestCode);
        }
    }

    /**
     * Maps a clicked button to its request code. The call-to-action and more-apps buttons, and
     * unknown ids, return before the permission check, so requestCode 0 never reaches it.
     */
    public void onClick(View v) {
        int requestCode = 0;
        if (v.getId() == R.id.btn_gallery) {
            requestCode = GALLERY_PERMISSION_CODE;

        } else if (v.getId() == R.id.btn_camera) {
            requestCode = CAMERA_PERMISSION_CODE;

        } else if (v.getId() == R.id.btn_canvas) {
            requestCode = CANVAS_PERMISSION_CODE;

        } else if (v.getId() == R.id.btn_cloud_sample) {
            requestCode = CLOUD_SAMPLE_PERMISSION_CODE;

        } else if (v.getId() == R.id.call_to_action_btn) {
            CallToAction.open(this);
            return;
        } else if (v.getId() == R.id.btn_more_apps) {
            Intent intent = new Intent(this, MoreAppsActivity.class);
            startActivity(intent);
            return;
        } else {
            return;
        }
        checkStoragePermission(requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target after recreation, so handleCameraResult can still find a
        // photo taken while the activity was destroyed.
        if (savedInstanceState != null) {
            tempCameraImageUri = savedInstanceState.getParcelable("tempCameraImageUri");
        }
        // requestWindowFeature must be called before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        applyBottomBarInsets();
        showRandomImage();
        registerLaunchers();

        // The banner is added only here; onResume removes it later if isPro starts reporting true.
        if (!AppPreferences.isPro(this)) {
            LinearLayout adContainerView = findViewById(R.id.adView_container);
            View bannerView = BannerAd.createView(this);
            adContainerView.addView(bannerView);
        }
        requestNotificationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The pro badge menu item is visible only when isPro reports true.
        menu.findItem(R.id.pro_badge).setVisible(AppPreferences.isPro(this));
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the key must match the one read there.
        outState.putParcelable("tempCameraImageUri", tempCameraImageUri);
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection when the main screen is destroyed, before the superclass
        // teardown.
        BillingManager.getInstance(this).endConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens InfoActivity, but the call still falls through to the superclass,
        // whose return value is used.
        if (item.getItemId() == R.id.btn_info) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each request asks for one permission, so only the first result is checked. An empty
        // array, from an interrupted request, counts as a denial. A denied notification request
        // (5000) shows no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dispatchAction(requestCode);
        } else if (requestCode != 5000) {
            Toast.makeText(
                            this,
                            getString(R.string.storage_permission_denied_message),
                            Toast.LENGTH_LONG
                    )
                    .show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Covers pro status gained while this screen was in the background: any banner children
        // are removed on return.
        if (AppPreferences.isPro(this)) {
            LinearLayout adContainerView = findViewById(R.id.adView_container);
            if (adContainerView.getChildCount() > 0) {
                adContainerView.removeAllViews();
            }
        }
        super.onResume();
    }
}
