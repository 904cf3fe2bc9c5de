/*
 * Initializes process-wide services once when the app starts, in this order: Firebase, remote
 * config, the mobile ads SDK with the app id, the billing manager singleton, the ad helper, and
 * finally the notification channel.
 */
package com.pelratra.studio.gifmaker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.pelratra.studio.gifmaker.billing.BillingManager;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.RemoteConfig;

public class GIFMakerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logVerbose("GIFMakerApplication onCreate");
        // A Firebase failure is only printed, so startup goes on with the remaining services.
        try{
            FirebaseApp.initializeApp(this);
        }catch (Exception e){e.printStackTrace();}
        RemoteConfig.initialize();
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        BillingManager.getInstance(this);
        AdManager.initialize(this);
        createNotificationChannel();
    }

    private void createNotificationChannel(){
        // Notification channels exist only from Android O, so on older versions this step does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications must name the id "default" to post on this channel. The user-visible
            // channel name comes from the action bar string resource.
            NotificationChannel channel = new NotificationChannel("default", getString(R.string.action_bar_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, and in that case the channel is not created.
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
