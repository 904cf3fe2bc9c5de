package com.pelratra.studio.gifmaker.settings;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.alarms.AlarmScheduler;
import com.pelratra.studio.gifmaker.view.dialog.CreateNewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.pelratra.studio.gifmaker.settings.User.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37: the daily 21:00 notification with today's images, whose tap opens the create dialog. */
@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {

    private static ShadowAlarmManager alarms(Host host) {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications(Host host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the one alarm scheduled as AlarmManager does, and waits for the receiver's work. */
    private static void fire(Host host) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms(host).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        alarms(host).fireAlarm(scheduled.get(0));
        for (int i = 0; i < 30 && notifications(host).getNotification(1654) == null; i++) {
            host.run(500);
        }
    }

    /** Puts the clock of the device at this hour of the day (the minutes are left as they are). */
    private static void hour(int hour) {
        int now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - now) * 3600000, "device"));
    }

    /** 21:00:00.000 of today, or of the day that many days later. */
    private static long nineToday(int days) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, days);
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE), 21, 0, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    /** J37: the alarm at 21:00 shows today's two images; the tap opens the main screen's create dialog. */
    @Test
    public void alarmShowsTodaysImagesAndItsTapOpensCreateDialog() throws Exception {
        Host.image("DCIM/one.png", 120, 80, 0xFF0000);
        Host.image("DCIM/two.png", 80, 120, 0x00FF00);
        Host.image("DCIM/old.png", 80, 80, 0x0000FF).setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        Host host = device();
        MainActivity main = host.startMain();
        fire(host);
        Notification notification = notifications(host).getNotification(1654);
        View shown = notification.contentView.apply(host.app, null);
        assertEquals("Make a GIF from today's photos and videos",
                ((TextView) shown.findViewById(R.id.notifi_title)).getText().toString());
        // Two thumbnails of 96 px and the closing one, each followed by 3 dp.
        ImageView strip = shown.findViewById(R.id.notifi_image);
        int padding = (int) (3 * host.app.getResources().getDisplayMetrics().density);
        assertEquals(3 * (96 + padding), ((BitmapDrawable) strip.getDrawable()).getBitmap().getWidth());

        notification.contentIntent.send();
        host.run(1000);
        assertTrue(host.top() instanceof MainActivity);
        assertNotSame(main, host.top());
        assertTrue(dialog() instanceof CreateNewDialog);
    }

    /** The notification tapped while the main screen still asks for storage opens the create dialog once granted. */
    @Test
    public void tapWhileStorageIsAskedOpensCreateDialogOnceGranted() throws Exception {
        Host host = device();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(host.app).denyPermissions(storage);
        MainActivity main = (MainActivity) host.launch(new Intent(host.app, MainActivity.class));
        host.stack.get(0).newIntent(new Intent(host.app, MainActivity.class).putExtra("notification", true));
        host.run(300);
        assertNull(dialog());
        shadowOf(host.app).grantPermissions(storage);
        main.onRequestPermissionsResult(101, storage, new int[]{0, 0});
        host.run(500);
        assertTrue(dialog() instanceof CreateNewDialog);
    }

    /** The alarm is set for 21:00:00 today, or tomorrow from 21:00 on; with notifications off none is shown. */
    @Test
    public void alarmTimeAndNotificationSwitch() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            Host.image("DCIM/one.png", 120, 80, 0xFF0000);
            Host.image("DCIM/two.png", 80, 120, 0x00FF00);
            hour(10);
            Host host = device();
            host.startMain();
            assertEquals(nineToday(0), alarms(host).getScheduledAlarms().get(0).getTriggerAtMs());
            hour(21);
            assertEquals(nineToday(1), AlarmScheduler.getNextAlarmTime().getTimeInMillis());
            // Noon and midnight read 12, not 0.
            hour(12);
            assertTrue(AlarmScheduler.formatAlarmTime(), AlarmScheduler.formatAlarmTime().matches("12:\\d\\dPM"));
            hour(0);
            assertTrue(AlarmScheduler.formatAlarmTime(), AlarmScheduler.formatAlarmTime().matches("12:\\d\\dAM"));

            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("turn_on_notification", "false").commit();
            fire(host);
            assertNull(notifications(host).getNotification(1654));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
