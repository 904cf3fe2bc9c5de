/*
 * Keeps the counters that decide when to offer the in-app rating dialog, stored in the "rate_app"
 * shared preferences. init is meant to run once per app launch: it records a first-use time, adds
 * one to the launch count and loads both into static fields. tryShowRate checks these fields
 * against the current RateConfig and, if either threshold is met, shows RateAppDialog and clears
 * the stored counters so counting starts again. optOut sets a flag that stops all further prompts.
 */
package com.pelratra.studio.gifmaker.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelratra.studio.gifmaker.view.dialog.RateAppDialog;

import java.util.Date;

/**
 * Quản lý việc hiển thị dialog đánh giá ứng dụng
 */
public class RateManager {

    private static final String TAG = "l";
    /**
     * Starts as the load time and is replaced by the stored first-use time in init, so call init
     * before any check.
     */
    private static Date installDate = new Date();
    private static int launchTimes;
    private static boolean optedOut;
    /**
     * The default config prompts after 10 launches or 3 days, because the no-arg constructor
     * passes (3, 10) as (days, launches).
     */
    private static RateConfig config = new RateConfig();

    /**
     * Khởi tạo thông số
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rate_app", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // Lưu thời gian lần đầu dùng app
        if (prefs.getLong("rta_install_date", 0) == 0L) {
            // Written into the same editor as the launch count, so the single commit below saves
            // both before they are read back.
            putInstallDate(editor);
        }

        // Tăng số lần mở app
        editor.putInt("rta_launch_times", prefs.getInt("rta_launch_times", 0) + 1);
        editor.commit();

        // Lấy thông số
        installDate = new Date(prefs.getLong("rta_install_date", 0));
        // Read after the commit, so it includes this launch: a stored 0 becomes 1 on the first
        // launch.
        launchTimes = prefs.getInt("rta_launch_times", 0);
        optedOut = prefs.getBoolean("rta_opt_out", false);
    }

    /**
     * Set opt out
     */
    private static void setOptOut(Context context, boolean optOut) {
        SharedPreferences prefs = context.getSharedPreferences("rate_app", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rta_opt_out", optOut);
        editor.commit();
        // The static flag is updated as well, so shouldShowRate sees the opt-out without another
        // init.
        optedOut = optOut;
    }

    private static void putInstallDate(SharedPreferences.Editor editor) {
        editor.putLong("rta_install_date", System.currentTimeMillis());
    }

    /**
     * Set config
     */
    public static void setConfig(RateConfig c) {
        config = c;
    }

    /**
     * Thử show dialog đánh giá
     */
    public static boolean tryShowRate(Context context) {
        if (shouldShowRate(context)) {
            showRateDialog(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check có đạt đủ điều kiện show dialog đánh giá
     */
    public static boolean shouldShowRate(Context context) {
        if (optedOut) {
            return false;
        } else {
            // The launch check runs first and returns without touching storage.
            if (launchTimes >= config.launchesUntilPrompt) {
                return true;
            }
            // With 3 days this is 3 × 86,400,000 = 259,200,000 ms.
            long threshold = config.daysUntilPrompt * 24 * 60 * 60 * 1000L;

            if (new Date().getTime() - installDate.getTime() >= threshold) {
                SharedPreferences prefs = context.getSharedPreferences("rate_app", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Moving the stored start time to now makes the next day-based prompt wait a full
                // period after the next init.
                editor.putLong("rta_install_date", System.currentTimeMillis());
                editor.commit();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Show dialog đánh giá
     */
    public static void showRateDialog(Context context) {
        new RateAppDialog(context).show();
        // Only the stored values are cleared; launchTimes and installDate in memory keep their
        // values until init runs again.
        resetCounters(context);
    }

    /**
     * Opt out
     */
    public static void optOut(Context context) {
        setOptOut(context, true);
    }

    /**
     * Reset lại bộ đếm
     */
    private static void resetCounters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rate_app", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("rta_install_date");
        editor.remove("rta_launch_times");
        editor.commit();
    }

    //////// CONFIG ////////
    public static class RateConfig {
        private int launchesUntilPrompt;
        private int daysUntilPrompt;

        public RateConfig() {
            this(3, 10);
        }

        public RateConfig(int daysUntilPromp, int launchUntilPrompt) {
            this.daysUntilPrompt = daysUntilPromp;
            this.launchesUntilPrompt = launchUntilPrompt;
        }
    }
}
