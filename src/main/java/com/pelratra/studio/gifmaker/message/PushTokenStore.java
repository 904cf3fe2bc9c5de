package com.pelratra.studio.gifmaker.message;

import android.content.Context;

import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

/**
 * Keeps the Firebase Instance ID (push) token where MainActivity looks for it: the default
 * preferences, key "firebasse_token".
 */
public class PushTokenStore {

    public static void saveToken(Context context, String token) {
        AppUtils.saveStringPref(context, "firebasse_token", token);
        Logger.logVerbose("Instance ID token saved");
    }
}
