/*
 * On each alarm broadcast it schedules the next daily alarm and, when notifications are enabled,
 * shows a notification with a strip of thumbnails of media dated today. A worker thread gathers up
 * to seven of the newest images, fills any free places with videos, and draws their thumbnails
 * side by side into the collage field. A Handler created on the thread that runs onReceive shares
 * the context and collage fields with that worker. The worker always sends message 1234 at the
 * end, and the handler shows the notification only if a collage was built.
 */
package com.pelratra.studio.gifmaker.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppHelper;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.GlideProvider;
import com.pelratra.studio.gifmaker.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Only the file path is queried; each path is then checked for existence and for a
	 * last-modified time on today's date.
	 */
	private final String[] dataColumns = {MediaStore.MediaColumns.DATA};
	/**
	 * Side length in pixels of each image thumbnail and height of the strip; video thumbnails keep
	 * their own system size.
	 */
	private final int thumbnailSize = 96;
	/**
	 * Gap in dp between thumbnails, turned into pixels in onReceive; 3 at density 2.0 becomes 6
	 * px.
	 */
	private int padding = 3;
	private Handler handler;
	private Context context;
	private Bitmap collage;


	private void startCollage(){
		// Created here so that handleMessage, and with it showNotification, runs on the thread
		// that called onReceive rather than on the worker.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1234:
						if(collage != null)
							showNotification();
						break;
					default:
						super.handleMessage(msg);
				}
			}
		};

		Thread thread = new Thread(new ThumbnailCollector());
		thread.start();
	}

	private void showNotification(){
		Logger.logWarningTagged("notification", "visible");
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_custom_view);
		remoteViews.setTextViewText(R.id.notifi_time, AlarmScheduler.formatAlarmTime());
		remoteViews.setTextViewText(R.id.notifi_title, context.getResources().getString(R.string.notification_alarm_title));
		remoteViews.setImageViewBitmap(R.id.notifi_image, collage);

		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "default")
				.setSmallIcon(R.drawable.ic_notification_24dp)
				.setContent(remoteViews)
				.setContentIntent(AppHelper.createContentIntent(context))
				.setPriority(Notification.PRIORITY_HIGH)
				.setAutoCancel(true);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each new notification replaces the previous one.
		manager.notify(1654, notiBuilder.build());
	}

	public void sendMessage(int what) {
		// handler is set in startCollage before the worker thread starts, so it exists whenever
		// the worker calls this.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.sendToTarget();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logVerbose("AlarmReceiver onReceive");
		this.context = context;
		padding = (int)(padding * context.getResources().getDisplayMetrics().density);
		// The next alarm is scheduled before the notification check, so the daily chain goes on
		// even with notifications turned off.
		AlarmScheduler.scheduleDailyAlarm(context);
		if(!AppUtils.isNotificationEnabled(context))
			return;

		startCollage();
	}

	// collects today's newest images and videos into one strip bitmap
	private class ThumbnailCollector implements Runnable {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			if(Thread.interrupted())
				return;
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, null, null, MediaStore.Images.Media.DATE_ADDED);
			} catch (SecurityException e){
				e.printStackTrace();
			}
			// With no cursor the worker still sends the message, but collage stays null, so no
			// notification is shown.
			if (cursor == null) {
				sendMessage(1234);
				return ;
			}

			ArrayList<String> images = new ArrayList<>();
			ArrayList<String> videos = new ArrayList<>();
			File file;
			try {
				// Rows are sorted by DATE_ADDED ascending, so moveToLast and moveToPrevious walk
				// newest first; a continue jumps to the while test, so skipped rows still move the
				// cursor back.
				if (cursor.moveToLast()) {
					do {
						if(Thread.interrupted())
							return;
						String path = cursor.getString(cursor.getColumnIndex(dataColumns[0]));
						if(path == null)
							continue;
						file = new File(path);
						if(!file.exists())
							continue;
						if(!AlarmScheduler.isSameDay(file.lastModified())) {
							continue;
						}
						images.add(path);
					} while (images.size() < 7 && cursor.moveToPrevious());
				}
				cursor.close();
			} catch (IllegalStateException e){
				e.printStackTrace();
			}

			// Videos only fill the places images left: five images allow at most two videos.
			if(images.size() < 7){
				// load videos
				try {
					cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dataColumns, null, null, MediaStore.Video.Media.DATE_ADDED);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				if(cursor != null) {
					try {
						if (cursor.moveToLast()) {
							do {
								if (Thread.interrupted())
									return;
								String path = cursor.getString(cursor.getColumnIndex(dataColumns[0]));
								if (path == null)
									continue;
								file = new File(path);
								if (!file.exists())
									continue;
								if (!AlarmScheduler.isSameDay(file.lastModified())) {
									continue;
								}
								videos.add(path);
							} while ((images.size() + videos.size()) < 7 && cursor.moveToPrevious());
						}
						cursor.close();
					}  catch (IllegalStateException e){
						e.printStackTrace();
					}
				}
			}

			// A strip is built only for two or more files; with one or none, collage stays null.
			if(videos.size() + images.size() > 1) {
				// The extra slot holds the closing drawable added after the media thumbnails.
				Bitmap[] thumbnails = new Bitmap[videos.size() + images.size() + 1];
				int i = 0;
				Bitmap thumbnail;
				int width = 0;
				for (String path : images) {
					try {
						// get() blocks until Glide delivers the bitmap, which is acceptable on
						// this background thread; centerCrop and override give a 96 × 96 square.
						thumbnail = GlideProvider.getGlideRequests(context).asBitmap().load(path).centerCrop().override(thumbnailSize, thumbnailSize).submit(thumbnailSize, thumbnailSize).get();
						if (thumbnail != null) {
							thumbnails[i++] = thumbnail;
							// Width adds the thumbnail width plus padding for each one: three 96
							// px thumbnails with a 6 px gap give 3 × 102 = 306, trailing gap
							// included.
							width += thumbnail.getWidth() + padding;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				for(String path : videos){
					thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
					if(thumbnail != null){
						thumbnails[i++] = thumbnail;
						width += thumbnail.getWidth() + padding;
					}
				}
				try {
					thumbnail = GlideProvider.getGlideRequests(context).asBitmap().load(R.drawable.ic_extra_thumb_notifi).centerCrop().override(thumbnailSize, thumbnailSize).submit(thumbnailSize, thumbnailSize).get();
					if (thumbnail != null) {
						thumbnails[i++] = thumbnail;
						width += thumbnail.getWidth() + padding;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Logger.logVerbose("number image = " + (images.size() + videos.size()) + ", width = " + width);
				// i counts only the thumbnails that loaded, so failed loads leave no holes in the
				// strip.
				if (i > 0) {
					collage = Bitmap.createBitmap(width, thumbnailSize, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(collage);
					int x = 0;
					for (int j = 0; j < i; j++) {
						canvas.drawBitmap(thumbnails[j], x, 0, null);
						x += thumbnails[j].getWidth() + padding;
					}
				}
			}

			// Reached on every path past the image query, whether or not a collage was drawn.
			sendMessage(1234);
			Thread.interrupted();
		}
	}
}
