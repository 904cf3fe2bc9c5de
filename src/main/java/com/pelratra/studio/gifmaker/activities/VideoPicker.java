/*
 * Lets the user trim and crop a video, then opens GifActivity with the chosen range and crop.
 * handleIntent takes the video path either from a shared or edited stream URI or from a
 * "video_url" extra, builds a single VideoTrimController over the video view, preview frame and
 * crop view, and loads the video. Without a path it shows a toast and closes. The start and end
 * labels open time pickers, and apply sends the start, end, crop rectangle and path to GifActivity
 * under request 1107. A RESULT_OK reply closes this screen with the same result, while any other
 * reply resumes frame loading.
 */
package com.pelratra.studio.gifmaker.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.help.HelpDialog;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.FilePathResolver;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.videopicker.PreviewFrame;
import com.pelratra.studio.gifmaker.videopicker.VideoTrimController;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.view.MyVideoView;
import com.pelratra.studio.gifmaker.view.crop.CropVideoView;

import java.util.Locale;

public class VideoPicker extends AppCompatActivity {
	private Dialog dialog;
	MyVideoView videoView;
	CropVideoView cropView;
	PreviewFrame previewFrame;
	private VideoTrimController trimController;
	String videoPath;

	private void handleIntent(Intent intent) {

		// SEND and EDIT deliver a content URI in EXTRA_STREAM, which must be resolved to a file
		// path; any other launch passes the path directly as a string extra.
		if (Intent.ACTION_SEND.equals(intent.getAction())
				|| Intent.ACTION_EDIT.equals(intent.getAction())) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				videoPath = FilePathResolver.getPath(this, uri);
			}
		} else {
			videoPath = intent.getStringExtra("video_url");
		}
		Logger.logVerboseTagged("phi.hd", "video_path " + videoPath);
		if (videoPath != null) {
			// The controller is created once and reused, so a later call loads the new path into
			// the same controller.
			if (trimController == null) {
				trimController = new VideoTrimController(this, videoView,
						previewFrame, cropView);
			}

			trimController.loadVideo(videoPath);

		} else {
			Toast.makeText(this,
					getResources().getString(R.string.not_support_this_video),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void doApply(View v) {
		openEditor();
	}

	public void doCancel(View v) {
		Logger.logVerboseTagged("phi.hd", "doCancel");
		finish();
	}

	public void doHelp(View v) {
		new HelpDialog().showHelp(getSupportFragmentManager(), "", HelpDialog.HELP_TYPE_PICKER);
		// Pauses playback so the video does not keep running behind the help dialog.
		trimController.setPlaying(false);
	}

	public void updateLocale() {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Rewrites the locale of the app resources from AppUtils.language, lower-cased; onCreate
		// calls this before setContentView so the layout's strings load in that language.
		conf.locale = new Locale(AppUtils.language.toLowerCase());
		res.updateConfiguration(conf, dm);
	}

	public void openEditor() {
		// Times and crop are read before frame loading stops; loading stays stopped while
		// GifActivity is open and restarts in onActivityResult unless that activity returns
		// RESULT_OK.
		int fromTime = trimController.getLeftTime();
		int toTime = trimController.getRightTime();
		RectF rect = cropView.getFinalCrop();
		trimController.stopFrameLoading();
		Intent intent = new Intent(this, GifActivity.class);
		intent.putExtra("start", fromTime);
		intent.putExtra("end", toTime);
		intent.putExtra("mode", 250);
		intent.putExtra("path", videoPath);
		intent.putExtra("left", rect.left);
		intent.putExtra("top", rect.top);
		intent.putExtra("right", rect.right);
		intent.putExtra("bottom", rect.bottom);
		// 1107 must match the request code checked in onActivityResult.
		startActivityForResult(intent, 1107);
		Logger.logVerboseTagged("phi.hd", "goEditor " + cropView.getFinalCrop());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1107 && resultCode == RESULT_OK) {
			// Passes success on to the activity that started this picker, so it gets RESULT_OK as
			// well.
			setResult(RESULT_OK);
			finish();
		} else {
			trimController.resumeFrameLoading();
		}
	}

	public void onClickVideoPicker(View v) {
		switch (v.getId()) {
		case R.id.tv_start_time:
			// Playback pauses before each picker opens, so the frame stays still while a time is
			// chosen.
			trimController.setPlaying(false);
			// The start picker gets 0, the current start and the current end, while the end picker
			// below gets the current start, the end and the full duration.
			dialog = DialogHelper.showTimePickerDialog(this, true, 0,
					trimController.getLeftTime(),
					trimController.getRightTime(),
					new DialogHelper.DialogResultListener() {

						@Override
						public void onResult(int value) {
							Logger.logVerboseTagged("phi.hd", "tv_start_time "
									+ value);
							trimController.setLeftTime(value);
						}
					});
			break;
		case R.id.tv_end_time:
			trimController.setPlaying(false);
			dialog = DialogHelper.showTimePickerDialog(this, false,
					trimController.getLeftTime(),
					trimController.getRightTime(),
					trimController.getDuration(), new DialogHelper.DialogResultListener() {

						@Override
						public void onResult(int value) {
							Logger.logVerboseTagged("phi.hd", "tv_end_time "
									+ value);
							trimController.setRightTime(value);
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		updateLocale();
		setContentView(R.layout.activity_video_editor);
		previewFrame = (PreviewFrame) findViewById(R.id.image_preview_frame);
		videoView = (MyVideoView) findViewById(R.id.videoView);
		cropView = (CropVideoView) findViewById(R.id.crop_video_view);
		handleIntent(getIntent());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trimController != null) {
			// The null check covers a launch that closed before any path was found, when no
			// controller exists.
			trimController.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses any open time picker so it does not stay up while the activity is in the
		// background.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (trimController != null) {
			trimController.setPlaying(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (trimController != null) {
			// Seeks the video back to its play position after a pause.
			trimController.seekToPlayPosition();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The picker help is shown only until it has been seen once, with playback paused
		// behind it.
		if (!HelpDialog.hasShownHelp(this, HelpDialog.HELP_TYPE_PICKER)) {
			new HelpDialog().showHelp(getSupportFragmentManager(), "", HelpDialog.HELP_TYPE_PICKER);
			trimController.setPlaying(false);
		}
	}
}
