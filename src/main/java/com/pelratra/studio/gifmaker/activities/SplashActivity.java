/*
 * Shows a splash screen with a spinning ring and, when remote config and a cooldown allow it, a
 * splash ad. Without ads, a delayed check posted in onCreate opens MainActivity after one second,
 * and with ads allowed it waits up to five seconds for the ad to load. If the ad loads first, the
 * icon slides up, the ad container is shown, and a three-second countdown keeps the skip button
 * disabled until it ends. The ad callback and the delayed check share the finished and adsLoaded
 * flags so each can tell whether the other has already moved on.
 */
package com.pelratra.studio.gifmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.RemoteConfig;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.ads.BaseAdView;

public class SplashActivity extends AppCompatActivity {
	private View splashIcon;
	private ImageView boundButton;
	private FrameLayout adsContainer;
	private CustomTextView adsCounter;
	private Animation clockwiseAnimation;
	private CountDownTimer countDownTimer;
	private boolean finished, adsLoaded, adClicked;
	private View adsSkipButton;

	/**
	 * Shows the skip button but disabled, then counts down in whole seconds; onTick truncates, so
	 * a tick at 2999 ms left shows 2, and onFinish hides the counter and enables skipping.
	 */
	private void startCountdown(final int duration){
		adsSkipButton.setVisibility(View.VISIBLE);
		adsSkipButton.setEnabled(false);
		countDownTimer = new CountDownTimer(duration, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				int value = (int) (millisUntilFinished/1000);
				adsCounter.setText(value+"");
			}

			@Override
			public void onFinish() {
				adsCounter.setVisibility(View.GONE);
				adsSkipButton.setEnabled(true);
			}
		};
		countDownTimer.start();
	}

	/**
	 * The ad view is added to the container at once, while the container is only set visible at
	 * the end of the icon slide.
	 */
	private void loadAds() {
		adClicked = false;
		BaseAdView imageAd = AdManager.createSplashAd(this);
		imageAd.loadAd(new BaseAdView.AdEventListener() {
			@Override
			public void onAdFailedToLoad() {
				adsLoaded = false;
			}

			@Override
			public void onAdLoaded() {
				adsLoaded = true;
				// A late load after the activity has finished or moved on to MainActivity starts
				// no animation.
				if (!finished)
					startIconAnimation();
			}

			@Override
			public void onAdClicked() {
				adClicked = true;
			}
		});
		adsContainer.addView(imageAd);
	}

	private void startIconAnimation() {
		// Saved only when an ad has actually loaded, this time feeds the cooldown in
		// shouldShowAds.
		AppUtils.saveLongPref(this, "last_time_show_splash_ads", System.currentTimeMillis());
		boundButton.clearAnimation();
		// Posting delays the slide to a later pass of the UI queue, after layout, so that getY and
		// getHeight return laid-out values.
		splashIcon.post(new Runnable() {
			@Override
			public void run() {
				slideIconUp();
			}
		});
	}

	// moves the icon to the middle of the space above the ads container
	private void slideIconUp(){
		float splashY = splashIcon.getY();
		// With the container top at 1200 px and an icon 200 px high, the target is (1200 − 200) /
		// 2 = 500, and moveY is 500 minus the icon's current y.
		float targetY = (adsContainer.getY() - splashIcon.getHeight()) / 2;
		float moveY = targetY - splashY;
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, moveY);
		anim.setDuration(500);
		// The translation does not change the icon's layout position, so fill-after is what keeps
		// the icon drawn at the new spot.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				adsContainer.setVisibility(View.VISIBLE);
				startCountdown(3000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		splashIcon.startAnimation(anim);
	}

	private void goToMain() {
		boundButton.clearAnimation();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
		// Zero resources switch to MainActivity with no transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void finish() {
		// Setting the flag here, and not only in onDestroy, lets the pending delayed check and the
		// ad callback see it immediately.
		finished = true;
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finished = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GifEncoder.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash_screen);
		clockwiseAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise);

		splashIcon = findViewById(R.id.splash_icon);
		boundButton = findViewById(R.id.splash_bound_button_gif);
		adsContainer = findViewById(R.id.ads_container);

		adsCounter = findViewById(R.id.ads_counter);
		adsSkipButton = findViewById(R.id.ads_skip_button);
		adsSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMain();
			}
		});

		boolean showAds = shouldShowAds();
		if(shouldShowAds()) {
			loadAds();
		}

		boundButton.startAnimation(clockwiseAnimation);

		finished = false;
		adsLoaded = false;
		// Fallback path: opens MainActivity only if the screen is still open and no ad has loaded;
		// it waits 5000 ms when ads were requested, otherwise 1000 ms.
		boundButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!finished && !adsLoaded){
					goToMain();
				}
			}
		}, showAds ? 5000 : 1000);
	}

	@Override
	protected void onDestroy() {
		finished = true;
		// Stops pending ticks from updating views after the activity is gone.
		if(countDownTimer != null)
			countDownTimer.cancel();
		super.onDestroy();
	}

	private boolean shouldShowAds(){
		// The config value is read as seconds: with 600 an ad shows only if more than 600 × 1000 =
		// 600000 ms have passed since the saved time, and only if ads are available and the splash
		// flag is on.
		return AdManager.getInstance().adsAvailable &&
				RemoteConfig.getInstance().getBoolean(RemoteConfig.showAdsSplashKey) &&
				(System.currentTimeMillis() - AppUtils.getLongPref(this, "last_time_show_splash_ads")) > 1000 * RemoteConfig.getInstance().getDouble(RemoteConfig.longTimeToShowSplashNativeKey);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After the user returns from a clicked ad, the splash moves straight on instead of
		// staying open.
		if(adClicked)
			goToMain();
	}
}
