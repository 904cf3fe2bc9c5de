package com.pelratra.studio.gifmaker.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pelratra.studio.gifmaker.R;

public final class RecorderService extends Service {

    /**
     * Static, so the state holds across instances. It stays true from an accepted start until the
     * recorder reports it has stopped.
     */
    public static boolean running = false;
    private final ScreenRecorder.RecordingCallback listener = new ScreenRecorder.RecordingCallback() {
        @Override
        public void onRecordingStarted() {
        }

        @Override
        public void onDismissed() {
            showNotification();
        }

        @Override
        public void onRecordingStopped() {
            // Cleared before stopSelf, so a later start command is accepted.
            running = false;
            stopSelf();
        }
    };
    ContentResolver resolver;
    private ScreenRecorder recorder;

    /**
     * Sent back to this service, where onStartCommand reads the "stop" extra.
     */
    private Intent createStopIntent() {
        Intent stop = new Intent(this, RecorderService.class);
        stop.putExtra("stop", true);
        return stop;
    }

    /**
     * Use this method to create the proper intent to pass when starting this
     * service with the necessary image capture permissions.
     *
     * @param context    the context in which to create the intent
     * @param resultCode the result code returned by the startActivityForResult
     *                   method overload calls on the activity
     * @param data       the data obtained in the activity result
     * @return an intent to use to start this service
     */
    static Intent createStartIntent(Context context, int resultCode,
                                    Intent data) {
        Intent i = new Intent(context, RecorderService.class);
        i.putExtra("result-code", resultCode);
        i.putExtra("data", data);
        return i;
    }

    private void showNotification() {
        // Setup the common properties of the notification
        Context c = getApplicationContext();
        final String title = c.getString(R.string.notification_recording_title);
        final String subtitle = c
                .getString(R.string.notification_recording_subtitle);
        PendingIntent stopAction = PendingIntent.getService(this, 0,
                createStopIntent(), 0);
        Notification.Builder builder = new Notification.Builder(c);
        // From Android O on, a notification needs a channel id, so the "default" channel must
        // exist. The builder from the line above is used only on older versions.
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, "default") : builder;
        notification.setContentTitle(title).setContentText(subtitle)
                .setSmallIcon(R.drawable.ic_videocam_white_24dp).setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(stopAction);
        // The fixed id makes each call replace the same foreground notification.
        startForeground(99118822, notification.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No service binding allowed.
        throw new AssertionError("Not supported.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resolver = getContentResolver();
    }

    @Override
    public void onDestroy() {
        if (recorder != null) recorder.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While running, only a stop request has an effect. Other start commands are ignored.
        if (running) {
            if (intent.getBooleanExtra("stop", false)) {
                recorder.stop();
            }
            return START_NOT_STICKY;
        }

        // A stop request that arrives when nothing is running is ignored.
        if (intent.getBooleanExtra("stop", false)) {
            return START_NOT_STICKY;
        }

        running = true;

        final int rc = intent.getIntExtra("result-code", 0);
        final Intent data = intent.getParcelableExtra("data");
        // 0 is both the missing-extra default and RESULT_CANCELED, while RESULT_OK is -1.
        if (rc == 0 || data == null) {
            throw new IllegalStateException("Result code or data missing.");
        }

        recorder = new ScreenRecorder(this, listener, rc, data);
        recorder.start();

        // The projection data cannot be rebuilt, so the system should not restart this service
        // with a null intent.
        return START_NOT_STICKY;
    }
}
