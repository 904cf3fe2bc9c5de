/*
 * Runs the app's main screen. It waits for storage permission, then initViews builds the views, ad
 * slots, dialogs and the list and preview controllers. Creation choices come from the picker
 * dialog, a notification extra or a screen-recorder path, and pass through handleAction and
 * openVideoPicker to gallery, camera, image picking, link downloads or screen capture. Their
 * results return through onActivityResult, keyed by request code. Share, edit and create may first
 * show an interstitial, paced by lastAdTime and a remote cooldown. Until permissionsGranted is
 * true, onResume stops after its permission check and new intents are kept for initViews.
 */
package com.pelratra.studio.gifmaker.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.alarms.AlarmScheduler;
import com.pelratra.studio.gifmaker.billing.PromotionCodeManager;
import com.pelratra.studio.gifmaker.billing.buyuser.PurchaseStore;
import com.pelratra.studio.gifmaker.process.MediaCache;
import com.pelratra.studio.gifmaker.download.DownloadCallback;
import com.pelratra.studio.gifmaker.download.GifDownloadTask;
import com.pelratra.studio.gifmaker.download.VideoDownloadTask;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelratra.studio.gifmaker.main.GifListController;
import com.pelratra.studio.gifmaker.message.PushTokenStore;
import com.pelratra.studio.gifmaker.preview.PreviewController;
import com.pelratra.studio.gifmaker.recorder.RecorderService;
import com.pelratra.studio.gifmaker.recorder.ScreenCapture;
import com.pelratra.studio.gifmaker.shareupload.ShareManager;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppHelper;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.FilePathResolver;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.RateManager;
import com.pelratra.studio.gifmaker.util.RemoteConfig;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.view.ads.InterstitialHelper;
import com.pelratra.studio.gifmaker.view.dialog.CreateNewDialog;
import com.pelratra.studio.gifmaker.view.dialog.InputLinkDialog;
import com.pelratra.studio.gifmaker.view.dialog.ShareUploadDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private ShareManager shareUploader;
    /**
     * Set when both storage permissions are held, or at once below Marshmallow. initViews runs
     * only after it turns true, and onResume and onNewIntent branch on it.
     */
    private boolean permissionsGranted = false;
    /**
     * Last dialog built by showPermissionDialog, for storage or camera. onResume dismisses it if
     * it is still up once storage permission has been granted meanwhile.
     */
    private Dialog permissionDialog = null;
    /**
     * Time in milliseconds of the last interstitial offered through the cooldown check. 0 means
     * none yet, and the first check only starts the clock.
     */
    private long lastAdTime = 0L;
    private PreviewController previewController;
    private GifListController gifListController;
    private CreateNewDialog pickerDialog;
    private Dialog exitDialog;
    private InputLinkDialog linkInputDialog;
    private ShareUploadDialog shareMenu;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private InterstitialHelper interstitialHelper;
    private Dialog deleteDialog;
    /**
     * Found in setupAds only when ads are enabled. Otherwise they stay null, which
     * setAdTriggerShown checks before touching them.
     */
    private View appNameLayout, triggerAdLayout, triggerAdView;
    /**
     * Language applied by the last applyLocale. onResume restarts the activity when
     * AppUtils.language no longer matches it.
     */
    private String languageCode;

    /**
     * Starts VideoPicker under request code 1107, whose successful result then shows an
     * interstitial. A null path shows the decode-failure toast instead.
     */
    private void openVideoPicker(String videoPath) {
        if (videoPath != null) {
            Intent intent = new Intent(this, VideoPicker.class);
            intent.putExtra("video_url", videoPath);
            startActivityForResult(intent, 1107);
            return;
        }
        Toast.makeText(this, getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the animated ad trigger in place of the app name, or switches back.
     */
    private void setAdTriggerShown(boolean shown) {
        // Before setupAds has run, or with ads off, the views are null and nothing changes.
        if (appNameLayout == null || triggerAdLayout == null || triggerAdView == null) {
            return;
        }
        appNameLayout.setVisibility(shown ? View.GONE : View.VISIBLE);
        triggerAdLayout.setVisibility(shown ? View.VISIBLE : View.GONE);

        if (shown) {
            // Swings between +15 and -15 degrees around the centre of the view's bottom edge,
            // reversing every 800 ms without end, so the view rocks back and forth.
            RotateAnimation rotate = new RotateAnimation(15, -15,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 1.0f);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.REVERSE);
            rotate.setDuration(800L);
            triggerAdView.startAnimation(rotate);
        } else {
            // Stops the infinite rotation started when the trigger was shown.
            triggerAdView.clearAnimation();
        }
    }

    /**
     * isStorage is true from the storage check and false from the camera check. The dialog is kept
     * in permissionDialog so onResume can find it.
     */
    private void showPermissionDialog(boolean isStorage) {
        permissionDialog = AppUtils.noPermissionDialog(this, isStorage);
        permissionDialog.show();
    }

    /**
     * The notification extra takes precedence over a screen-recorder path when both are present. A
     * null intent, or one with neither extra, does nothing.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("notification", false)) {
                showCreateOptions();
            } else if (intent.getStringExtra("screen_recorder_url") != null) {
                openVideoPicker(intent.getStringExtra("screen_recorder_url"));
            }
        }
    }

    /**
     * Runs first in initViews, so settings and locale are in place before setContentView inflates
     * the layout. applyLocale comes last and reads AppUtils.language.
     */
    private void initServices() {
        // Hand the push token over once, while none is stored yet
        if (TextUtils.isEmpty(AppUtils.getStringPref(this, "firebasse_token"))
                && !TextUtils.isEmpty(FirebaseInstanceId.getInstance().getToken())) {
            PushTokenStore.saveToken(this, FirebaseInstanceId.getInstance().getToken());
        }
        PurchaseStore.init();
        PromotionCodeManager.init();
        AlarmScheduler.scheduleDailyAlarm(this);
        AppUtils.initSettings(this);
        applyLocale();
    }

    /**
     * Each load hides the trigger, a finished load shows it, and closing the ad starts the next
     * load. As a result, the trigger is visible only while an ad is ready to show.
     */
    private void setupAds() {
        triggerAdLayout = findViewById(R.id.trigger_ad_layout);
        triggerAdView = findViewById(R.id.trigger_ad_view);
        appNameLayout = findViewById(R.id.app_name_layout);

        triggerAdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });

        // Set up interstitial ad
        interstitialAd = new InterstitialAd(this);
        // The ad unit id is read from remote config.
        interstitialAd.setAdUnitId(RemoteConfig.getInstance().getString(RemoteConfig.triggerAdsUnitKey));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                setAdTriggerShown(true);
            }
        });

        loadInterstitialAd();
    }

    /**
     * Hides the trigger before each request, so an ad that has been shown cannot be tapped again
     * until onAdLoaded fires.
     */
    private void loadInterstitialAd() {
        if (interstitialAd != null) {
            setAdTriggerShown(false);
            interstitialAd.loadAd(AdManager.buildAdRequest());
        }
    }

    /**
     * While the cooldown is running, the picked action runs at once. Otherwise lastAdTime restarts
     * and the action waits until AdManager's interstitial finishes.
     */
    private void showCreateOptions() {
        pickerDialog.showWithListener(new DialogHelper.DialogResultListener() {
            @Override
            public void onResult(int result) {
                if (!isAdCooldownOver()) {
                    handleAction(result);
                    return;
                }
                lastAdTime = System.currentTimeMillis();
                AdManager.getInstance().showInterstitial(new AdManager.OnAdClosedListener() {
                    @Override
                    public void onAdFinished() {
                        handleAction(result);
                    }
                });
            }
        });
    }

    /**
     * Returns true once more than the remote number of seconds has passed since lastAdTime.
     * Callers reset lastAdTime themselves when they show an ad. The first call only records the
     * time and returns false, so no ad comes before one full wait. Example: with a remote value of
     * 60, a call 61 s after the last ad compares 61000 > 60000.0 and returns true.
     */
    private boolean isAdCooldownOver() {
        if (lastAdTime == 0L) {
            lastAdTime = System.currentTimeMillis();
            return false;
        }
        double cooldown = 1000.0d * RemoteConfig.getInstance().getDouble(RemoteConfig.longTimeToShowInterstitialAdsMainKey);
        return System.currentTimeMillis() - lastAdTime > cooldown;
    }

    /**
     * Asks for a link, passing false to the dialog, and downloads it with GifDownloadTask. The
     * file path goes to the preview controller with code 255, the same code handleAction uses for
     * this choice.
     */
    private void createFromGifLink() {
        linkInputDialog.showForLink(new DialogHelper.TwitterShareListener() {
            @Override
            public void onShare(String url) {
                Logger.logVerboseTagged("phi.hd", "doCreateFromGifLink = " + url);
                GifDownloadTask task = new GifDownloadTask(MainActivity.this, url, new DownloadCallback() {
                    @Override
                    public void onFileReady(String filePath) {
                        previewController.openGifActivity(filePath, 255);
                    }
                });
                task.execute();
            }
        }, false);
    }

    /**
     * Same flow for a video link, with true passed to the dialog. The downloaded path goes through
     * openVideoPicker, so a null path ends in the decode-failure toast.
     */
    private void createFromVideoLink() {
        linkInputDialog.showForLink(new DialogHelper.TwitterShareListener() {
            @Override
            public void onShare(String url) {
                Logger.logVerbose("doCreateFromVideoLink = " + url);
                VideoDownloadTask task = new VideoDownloadTask(MainActivity.this, url, new DownloadCallback() {
                    @Override
                    public void onFileReady(String filePath) {
                        Logger.logVerbose("onSuccess = " + filePath);
                        openVideoPicker(filePath);
                    }
                });
                task.execute();
            }
        }, true);
    }

    private void editCurrentItem() {
        previewController.openCurrent();
    }

    /**
     * The dialog is dismissed for every result, but only result 1 deletes. The list refreshes
     * after the preview controller removes the current item.
     */
    private void confirmDelete() {
        deleteDialog = DialogHelper.showCustomDialog(this, null,
                getString(R.string.are_you_sure_delete_this_item),
                getString(R.string.ok),
                getString(R.string.cancel),
                null,
                true,
                new DialogHelper.DialogResultListener() {
                    @Override
                    public void onResult(int result) {
                        deleteDialog.dismiss();
                        if (result == 1) {
                            previewController.deleteCurrent(gifListController);
                            gifListController.requestRefresh();
                        }
                    }
                });
    }

    private void shareCurrentItem() {
        // With detail enabled, the chosen option is passed to the controller. Otherwise the item
        // is shared directly by its Giphy link.
        if (previewController.isDetailEnabled()) {
            shareMenu.showWithListener(new DialogHelper.DialogResultListener() {
                @Override
                public void onResult(int result) {
                    previewController.shareCurrent(result);
                }
            });
        } else {
            shareUploader.shareGeneric(previewController.getCurrentUrl());
        }
    }

    /**
     * Takes a creation choice code, either directly or after an interstitial from
     * showCreateOptions. Unknown codes are ignored.
     */
    public void handleAction(int actionCode) {
        switch (actionCode) {
            case 250:
                AppHelper.openGallery(this);
                return;
            case 252:
                // Passes AppUtils.maxFrames and request code 1102. onActivityResult turns that
                // result into a GifActivity launch.
                AppHelper.pickImages(this, AppUtils.maxFrames, 1102);
                return;
            case 253:
                createFromVideoLink();
                return;
            case 255:
                createFromGifLink();
                return;
            // Without camera permission, checkCameraPermission either requests it or shows the
            // permission dialog. A grant under request 102 then opens the camera.
            case 256:
                if (AppUtils.hasCameraPermission(this)) {
                    AppHelper.openCamera(this);
                } else {
                    checkCameraPermission();
                }
                return;
            // Screen capture needs the overlay permission first. Without it, the overlay settings
            // screen opens instead.
            case 257:
                if (AppUtils.canDrawOverlay(this)) {
                    ScreenCapture.requestCapturePermission(this);
                } else {
                    AppHelper.openOverlaySettings(this);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs once storage permission is held, from onCreate, onRequestPermissionsResult or onResume.
     * Dialogs and shareUploader are created before the controllers that take them. The intent
     * extras come last, because they may open pickerDialog or VideoPicker.
     */
    public void initViews() {
        initServices();
        setContentView(R.layout.activity_main);
        MediaCache.getInstance(this).setResultRouter(null);

        // With ads off, the banner container is hidden and bannerAd, interstitialHelper and the
        // trigger views stay null. onResume, onBackPressed and setAdTriggerShown check for these
        // nulls.
        if (AdManager.getInstance().adsEnabled) {
            bannerAd = (AdView) findViewById(R.id.bannerAdView);
            AdManager.getInstance().loadAdView(bannerAd);
            interstitialHelper = new InterstitialHelper(this);
            setupAds();
        } else {
            findViewById(R.id.layout_addView).setVisibility(View.GONE);
        }

        linkInputDialog = new InputLinkDialog(this);
        shareMenu = new ShareUploadDialog(this);
        pickerDialog = new CreateNewDialog(this);
        shareUploader = new ShareManager(this);
        previewController = new PreviewController(this, getSupportFragmentManager(), shareUploader);
        gifListController = new GifListController(this, getSupportFragmentManager(), previewController);
        initRateConfig();
        handleIntentExtras(getIntent());
    }

    public void initRateConfig() {
        // Passes 3 and 20 to RateManager before onStart calls RateManager.init and tryShowRate.
        RateManager.RateConfig config = new RateManager.RateConfig(3, 20);
        RateManager.setConfig(config);
    }

    /**
     * Stores the applied code in languageCode for the change check in onResume. The locale is
     * lower-cased before it is set, and only resources loaded after this call pick it up.
     */
    public void applyLocale() {
        languageCode = AppUtils.language;
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = new Locale(languageCode.toLowerCase());
        resources.updateConfiguration(config, metrics);
    }

    public void checkStoragePermission() {
        // permissionsGranted becomes true only when both are granted.
        int writePerm = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        int readPerm = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
        List<String> needed = new ArrayList<>();

        // Each missing permission is added, so a request may name one or both.
        if (writePerm != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            needed.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (readPerm != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            needed.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (readPerm == PackageManager.PERMISSION_GRANTED
                && writePerm == PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = true;
        }

        if (!needed.isEmpty()) {
            // The system prompt is requested unless hasVideoRunBefore is true and neither rationale
            // applies. In that case the app's own dialog is shown, and onResume dismisses it once
            // storage permission exists.
            if (!AppUtils.hasVideoRunBefore(this) ||
                    shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") ||
                    shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The answer arrives in onRequestPermissionsResult under request code 101.
                requestPermissions(needed.toArray(new String[needed.size()]), 101);
                return;
            }
            showPermissionDialog(true);
        }
    }

    /**
     * Requests CAMERA alone under code 102. The system prompt is used when hasCameraRunBefore is
     * false or a rationale applies; otherwise the app's dialog is shown with isStorage false.
     */
    public void checkCameraPermission() {
        List<String> needed = new ArrayList<>();
        needed.add("android.permission.CAMERA");

        if (!AppUtils.hasCameraRunBefore(this) ||
                shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
            requestPermissions(needed.toArray(new String[needed.size()]), 102);
            return;
        }
        showPermissionDialog(false);
    }

    public GifListController getGifListController() {
        return gifListController;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shareUploader sees every result first, whatever its code.
        shareUploader.onActivityResult(requestCode, resultCode, data);

        // Other results reach only shareUploader and the login check below, but for 1110: the
        // overlay settings always answer RESULT_CANCELED, so the grant counts.
        if (resultCode == RESULT_OK || requestCode == 1110 && AppUtils.canDrawOverlay(this)) {
            switch (requestCode) {
                case 1101:
                case 1109:
                    // Both 1101 and 1109 carry a video URI, which is resolved to a file path. A
                    // null path ends in the toast inside openVideoPicker.
                    String videoPath = FilePathResolver.getPath(this, data.getData());
                    openVideoPicker(videoPath);
                    break;
                case 1102:
                    Intent intent = new Intent(this, GifActivity.class);
                    // Mode 252 matches the image-picking code in handleAction. The chosen images
                    // are passed on, and GifActivity answers under 1107.
                    intent.putExtra("mode", 252);
                    intent.putParcelableArrayListExtra("images", data.getParcelableArrayListExtra("images"));
                    startActivityForResult(intent, 1107);
                    break;
                case 1107:
                    // A successful result from VideoPicker or GifActivity, both launched under
                    // 1107, shows an interstitial with nothing to run after it.
                    AdManager.getInstance().showInterstitial(null);
                    break;
                case 1110:
                    // With the overlay grant in place, continues to the capture request, as
                    // handleAction does.
                    ScreenCapture.requestCapturePermission(this);
                    break;
                case 4242:
                    // The 4242 result is handed to ScreenCapture along with its code and data.
                    ScreenCapture.handleActivityResult(this, requestCode, resultCode, data);
                    break;
            }
        }

        // Runs for every result code, so shareUploader also hears about a cancelled login.
        if (requestCode == ShareManager.TWITTER_LOGIN_REQUEST) {
            shareUploader.handleLoginResult(resultCode);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first clears a list selection, then closes the preview. Only on the plain list does it
     * exit: through the ready interstitial if there is one, otherwise through the exit dialog,
     * where result 2 finishes.
     */
    @Override
    public void onBackPressed() {
        if (gifListController.isDeleteBarShown()) {
            gifListController.clearSelection();
        } else if (previewController.isVisible()) {
            previewController.handleBack();
        } else {
            if (interstitialHelper == null || !interstitialHelper.isAdReady()) {
                exitDialog = DialogHelper.showExitDialog(this, new DialogHelper.DialogResultListener() {
                    @Override
                    public void onResult(int result) {
                        if (result == 2) {
                            finish();
                        }
                    }
                });
                return;
            }
            interstitialHelper.showAd(new InterstitialHelper.AdCloseCallback() {
                @Override
                public void onClosed() {
                    finish();
                }
            });
        }
    }

    /**
     * Ids not listed below are ignored.
     */
    public void onClickMain(View view) {
        Logger.logVerboseTagged("phi.hd", "onClickMain " + view);
        switch (view.getId()) {
            case R.id.btn_new_icon:
            case R.id.btn_new:
                showCreateOptions();
                break;
            case R.id.btn_setting:
                AppHelper.openSettings(this);
                break;
            case R.id.action_bar_return_main:
                previewController.handleBack();
                break;
            case R.id.btn_item_share:
                // Share and edit use the same cooldown as the picker. Once it has passed,
                // lastAdTime restarts and the action waits until the interstitial closes.
                if (isAdCooldownOver()) {
                    lastAdTime = System.currentTimeMillis();
                    AdManager.getInstance().showInterstitial(new AdManager.OnAdClosedListener() {
                        @Override
                        public void onAdFinished() {
                            shareCurrentItem();
                        }
                    });
                } else {
                    shareCurrentItem();
                }
                break;
            case R.id.btn_item_delete:
                confirmDelete();
                break;
            case R.id.btn_item_edit:
                if (isAdCooldownOver()) {
                    lastAdTime = System.currentTimeMillis();
                    AdManager.getInstance().showInterstitial(new AdManager.OnAdClosedListener() {
                        @Override
                        public void onAdFinished() {
                            editCurrentItem();
                        }
                    });
                } else {
                    editCurrentItem();
                }
                break;
            case R.id.action_bar_button_detail:
                previewController.showCurrentInfo();
                break;
            case R.id.action_bar_button_capture_image:
                // Posts event 4121 on EventBus. This activity does nothing else for the capture
                // button.
                EventBus.getInstance().notifyEvent(4121);
                break;
            case R.id.btn_giphy_try_again:
                gifListController.refreshGiphy(-1);
                break;
            case R.id.btn_snackbar_delete:
            case R.id.btn_snackbar_cancel:
                gifListController.onSnackbarClick(view);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the permission check, so it happens even when setup waits for storage
        // permission.
        GifEncoder.init(this);
        // Must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Below Marshmallow, permissions are granted at install time, so setup runs at once.
        if (AppUtils.isMarshmallowOrAbove()) {
            checkStoragePermission();
        } else {
            permissionsGranted = true;
        }

        // While a request or dialog is pending, the views are built later by
        // onRequestPermissionsResult or onResume.
        if (permissionsGranted) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs whether or not initViews ran, hence the null checks on the controllers and
        // dialogs.
        super.onDestroy();
        Glide.get(this).clearMemory();
        AppUtils.deleteGiphyFolder();
        if (!RecorderService.running) {
            // The video folder is kept while RecorderService is running.
            AppUtils.deleteVideoFolder();
        }
        if (gifListController != null) {
            gifListController.destroy();
        }
        if (previewController != null) {
            previewController.unregisterListener();
        }
        // Open dialogs are dismissed so they do not outlive the activity window.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before storage permission, initViews has not run; it handles the extras of this intent
        // when it does.
        if (permissionsGranted) handleIntentExtras(intent);
        else setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Only the delete and picker dialogs close on pause. permissionDialog stays up so onResume
        // can still see it showing after the user returns from system settings.
        super.onPause();
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For storage request 101, any denial or an empty result finishes the activity, because
        // initViews never runs without storage access. For camera request 102, a denial is
        // ignored.
        if (requestCode == 101) {
            // An interrupted request delivers empty arrays and counts as denied
            boolean allGranted = permissions.length > 0;
            // Example: permissions [WRITE, READ] with results [GRANTED, DENIED] stop at i = 1 with
            // allGranted false. A results array shorter than permissions also counts as denied.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults.length <= i
                        || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                permissionsGranted = true;
                initViews();
            } else {
                permissionsGranted = false;
                finish();
            }
        } else if (requestCode == 102 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppHelper.openCamera(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers storage permission granted from system settings while the app's dialog was up.
        // The views are built here, and the rest of onResume is skipped for this pass. Once the
        // views exist, the dialog can only be the camera's, which stays.
        if (!permissionsGranted && permissionDialog != null && permissionDialog.isShowing() && AppUtils.hasStoragePermission(this)) {
            permissionDialog.dismiss();
            permissionsGranted = true;
            initViews();
            return;
        }
        if (!permissionsGranted) {
            return;
        }
        if (bannerAd != null) {
            bannerAd.resume();
        }
        // Reapplies the ads-off state on every resume, hiding the trigger and the banner
        // container.
        if (!AdManager.getInstance().adsEnabled) {
            setAdTriggerShown(false);
        }
        if (!AdManager.getInstance().adsEnabled && findViewById(R.id.layout_addView) != null) {
            findViewById(R.id.layout_addView).setVisibility(View.GONE);
        }
        // A language that differs from the one applied in applyLocale restarts the activity, so
        // the layout is inflated again under the new locale. languageCode stays null until
        // applyLocale has run.
        if (languageCode != null && !languageCode.equals(AppUtils.language)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, after the config set in initRateConfig when
        // permission was already held.
        RateManager.init(this);
        RateManager.tryShowRate(this);
    }
}
