/*
 * Schedules a daily 21:00 broadcast to AlarmReceiver and provides the date helpers the receiver
 * uses. scheduleDailyAlarm computes the next 21:00 and sets the alarm only if reserveTodayAlarm
 * accepts that time and records it in the default shared preferences, so repeated calls for the
 * same target set it just once. Each alarm uses the same broadcast PendingIntent, with request
 * code 0 and FLAG_UPDATE_CURRENT, so setting a new one replaces any alarm still pending.
 */
package com.pelratra.studio.gifmaker.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelratra.studio.gifmaker.util.Logger;

import java.util.Calendar;

public class AlarmScheduler {
	/**
	 * Returns 21:00:00 today, or tomorrow from 21:00 on. At 22:30 it adds 25 − 22 = 3 hours to
	 * reach 01:30 the next day, then sets 21:00.
	 */
	public static Calendar getNextAlarmTime(){
		Calendar current = Calendar.getInstance();
		long secondsADay = 24 * 60 * 60;
		// Seconds since midnight; the 21:00 threshold is 86400 − 10800 = 75600.
		long nowSeconds = current.get(Calendar.HOUR_OF_DAY) * 60 * 60 + current.get(Calendar.MINUTE) * 60 + current.get(Calendar.SECOND);
		// from 21:00 on, move on to the next day
		if(nowSeconds >= secondsADay - 3 * 60 * 60){
			current.setTimeInMillis(System.currentTimeMillis() + (25 - current.get(Calendar.HOUR_OF_DAY)) * 60 * 60 * 1000);
		}
		current.set(Calendar.HOUR_OF_DAY, 21);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		return current;
	}

	public static void scheduleDailyAlarm(Context context) {
		Calendar nextTime = getNextAlarmTime();

		if (reserveTodayAlarm(context, nextTime))
			setAlarm(context, nextTime);
	}

	public static void setAlarm(Context context, Calendar calendar) {

		Logger.logVerbose("set alarm calendar.getTimeInMillis() = " + calendar.getTimeInMillis() + ", " + System.currentTimeMillis());
		Intent receiverIntent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			// RTC_WAKEUP fires at the given wall-clock time and can wake the device; a
			// SecurityException is only logged, leaving no alarm set.
			manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} catch (SecurityException e){
			e.printStackTrace();
		}
	}

	public static boolean isSameDay(long date){
		Calendar now = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(date);
		// Compares year and day of year in the default time zone, so the same date in another year
		// gives false.
		if(now.get(Calendar.YEAR) == other.get(Calendar.YEAR))
			if(now.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR))
				return true;
		return false;
	}

	public static String formatAlarmTime() {
		Calendar calendar = Calendar.getInstance();
		int minute = calendar.get(Calendar.MINUTE);
		// Formats the current time, not the alarm time, in 12-hour form with hour 0 shown as 12
		// and minutes zero-padded: 21:05 gives "9:05PM".
		return "" + (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" +
				(minute < 10 ? "0" : "") + minute +
				(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
	}

	// returns false when an alarm is already reserved for alarmTime or within the day before it
	public static boolean reserveTodayAlarm(Context context, Calendar alarmTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(preferences.contains("today_alarm")) {
			long lastAlarm = preferences.getLong("today_alarm", 0);
			// With a target of 21:00 on day 2, a stored 21:00 on day 2 returns false, while a
			// stored 21:00 on day 1 is exactly 24 h earlier, fails the strict test, and is
			// overwritten.
			if(lastAlarm > alarmTime.getTimeInMillis() - 24 * 60 * 60 * 1000 && lastAlarm <= alarmTime.getTimeInMillis())
				return false;
		}
		preferences.edit().putLong("today_alarm", alarmTime.getTimeInMillis()).apply();
		return true;
	}
}
