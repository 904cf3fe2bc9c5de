/*
 * Loads a map of promotion codes to "used" flags once from the Firebase Realtime Database node
 * "promotion-codes", and redeems a code by marking it used locally and writing the map back.
 * checkPromotionCode accepts a code only if it is present and still false. It then shows a
 * progress dialog, sets the flag and calls pushCodes, whose completion listener dismisses the
 * dialog and tells the stored callback whether the write succeeded. The singleton holds the map,
 * callback and dialog shared by these steps, so a second check made before the first write
 * completes replaces both.
 */
package com.pelratra.studio.gifmaker.billing;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.pelratra.studio.gifmaker.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PromotionCodeManager {

    /**
     * Starts empty and is replaced when the fetch arrives, and may become null if the node holds
     * no data; until then every code is rejected.
     */
    public Map<String, Boolean> promotionCodes = new HashMap<>();

    private DatabaseReference databaseRef;

    private PromotionCallback callback;

    private ProgressDialog progressDialog;

    public static PromotionCodeManager instance;

    /**
     * The fetch is asynchronous, so the map is not filled yet when the constructor returns.
     */
    private PromotionCodeManager() {
        databaseRef = FirebaseDatabase.getInstance().getReference();
        fetchCodes();
    }

    /**
     * Always builds a new instance and fetches again, unlike getInstance, which creates one only
     * when none exists.
     */
    public static void init() {
        instance = new PromotionCodeManager();
    }

    public static PromotionCodeManager getInstance() {
        if (instance == null) {
            instance = new PromotionCodeManager();
        }
        return instance;
    }

    private void fetchCodes() {
        databaseRef.child("promotion-codes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Replaces the whole map rather than merging into it, so entries set locally
                // beforehand are lost.
                promotionCodes = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, Boolean>>() {
                });
                Logger.logInfo("mDatabase getCodes " + (promotionCodes != null ? promotionCodes.size() : null));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are ignored.
            }
        });
    }

    private void pushCodes() {
        Map<String, Object> data = new HashMap<>();
        // The key is a path from the root, so the whole promotion-codes node is set to the local
        // map, including the flag just flipped.
        data.put("/promotion-codes/", promotionCodes);

        databaseRef.updateChildren(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Logger.logInfo("mDatabase onComplete " + (databaseError == null ? "ok" : databaseError.getMessage()));

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The outcome depends only on whether the write succeeded.
                if (databaseError == null) {
                    if (callback != null) {
                        callback.onCodeAccepted();
                    }
                } else {
                    if (callback != null) {
                        callback.onCodeRejected();
                    }
                }
            }
        });

    }

    /**
     * Checks if promotional code is valid and if used already.
     *
     * @param context  Context
     * @param code     Promotional code.
     * @param callback PromotionCallback object to notify about the result.
     */
    public void checkPromotionCode(Context context, String code, PromotionCallback callback) {
        this.callback = callback;
        Logger.logVerbose("checkPromotionCode");

        // With {"ABC": false}, "ABC" passes and is flipped to true, so a second call with "ABC" is
        // rejected at once.
        if (promotionCodes != null && promotionCodes.containsKey(code) && !promotionCodes.get(code)) {
            progressDialog = ProgressDialog.show(context, "Please wait...", "Checking your promotion code.", true);
            promotionCodes.put(code, true);
            pushCodes();
        } else {
            // Rejects at once, with no dialog and no database write.
            callback.onCodeRejected();
        }
    }

    public interface PromotionCallback {

        /**
         * Notifies if promotional code has been accepted.
         */
        void onCodeAccepted();

        /**
         * Notifies if promotional code has been rejected(invalid, already used or the update failed).
         */
        void onCodeRejected();

    }
}
