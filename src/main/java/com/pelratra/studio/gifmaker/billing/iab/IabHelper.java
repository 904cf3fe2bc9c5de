/*
 * Each service call is a raw Binder transaction: newRequest writes the interface token, the caller
 * appends arguments in the service's order, call sends it and checks the exception header, and
 * callForBundle unparcels Bundle replies. startSetup must succeed before queryInventoryAsync or
 * launchPurchaseFlow can work; until then checkSetupDone turns them into IABHELPER_NOT_SET_UP
 * results. A purchase runs from launchPurchaseFlow through the activity's result to
 * handleActivityResult, matched by the stored request code and listener. Failures travel as
 * BillingResultException carrying an IabResult, which the public methods hand to listeners instead
 * of throwing.
 */
package com.pelratra.studio.gifmaker.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.pelratra.studio.gifmaker.util.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3, for one-time ("inapp") items: binds
 * the service, checks that billing is supported, lists the owned items, starts the buy screen and
 * reads its result. A purchase counts only when its signature matches the app's public key.
 * Without the Play Store (nothing to bind) setup fails, and so does every later purchase.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 come from the billing service; the negative codes are this class's own and,
     * being below zero, never index RESPONSE_NAMES in getResponseDesc.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1006;

    /**
     * Indexed by service response code, so entry n describes code n; getResponseDesc maps codes 0
     * to 8 through it.
     */
    private static final String[] RESPONSE_NAMES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String SERVICE_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    // The service's methods are numbered in the order its interface declares them.
    private static final int CALL_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * Offsets 2 and 3 pass over the interface's second method, which this class does not call.
     */
    private static final int CALL_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int CALL_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;

    private final Context context;
    private final String publicKey;
    /**
     * Listener calls made from the inventory worker thread or from the failure paths of
     * launchPurchaseFlow are posted here so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * True only after the service answered the support check with OK; cleared on disconnect, so
     * later calls fail in checkSetupDone until setup runs again.
     */
    private boolean setupDone;
    private IBinder service;
    /**
     * Request code and listener of the one pending purchase; launchPurchaseFlow sets them just
     * before starting the buy screen, so a second launch replaces the first.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the billing service. The listener hears success once billing is supported, and
     * failure when there is no service to bind or it refuses.
     */
    public void startSetup(final SetupFinishedListener listener) {
        // The explicit package keeps the bind intent from resolving to another app's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = binder;
                IabResult result;
                try {
                    // The support check runs as soon as the binder arrives, so the listener hears
                    // one result: the service's answer code, or IABHELPER_REMOTE_EXCEPTION if the
                    // call itself failed.
                    int response = isBillingSupported();
                    setupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, setupDone ? "Setup successful." : "In-app billing is not supported.");
                } catch (BillingException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.getMessage());
                }
                logDebug("Setup finished. " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Dropping the binder and setup state makes later queries and purchases report
                // IABHELPER_NOT_SET_UP instead of calling a dead service.
                service = null;
                setupDone = false;
            }
        };
        // Querying first makes a device without the service fail at once with BILLING_UNAVAILABLE;
        // when bindService succeeds, the listener is called later from onServiceConnected.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Lists the owned items on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success; a BillingResultException replaces it and inventory then stays
                // null, so listeners must check the result before reading the inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (BillingResultException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Starts Google Play's buy screen for the SKU; its result comes back to the activity under
     * requestCode and must be handed to handleActivityResult. Any failure before that is
     * reported to the listener on the main thread.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        try {
            checkSetupDone("launchPurchaseFlow");
            // Arguments go in the order written here, which the service reads positionally: API
            // version, package, SKU, item type, developer payload.
            Parcel data = newRequest();
            data.writeInt(API_VERSION);
            data.writeString(context.getPackageName());
            data.writeString(sku);
            data.writeString(ITEM_TYPE_INAPP);
            data.writeString(extraData);
            Bundle buyIntentBundle = callForBundle(CALL_GET_BUY_INTENT, data);
            // A missing RESPONSE_CODE counts as OK; any other code, for example 7, stops here and
            // reaches the listener as a failed result.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingResultException(response, "Unable to buy item.");
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                throw new BillingResultException(IABHELPER_BAD_RESPONSE, "No buy intent.");
            }
            // Stored only once the buy intent exists, so a failure above leaves an earlier pending
            // purchase untouched.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (BillingResultException e) {
            postPurchaseResult(listener, e.getResult());
        } catch (IntentSender.SendIntentException e) {
            // The listener was stored just above, so it is cleared again; otherwise
            // handleActivityResult could later answer a purchase whose screen never started.
            purchaseListener = null;
            postPurchaseResult(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."));
        }
    }

    /**
     * Reads the result of the buy screen started by launchPurchaseFlow.
     *
     * @return false if the result belongs to another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no purchase is pending, are left for
        // the caller to handle.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the same result delivered twice is handled only
        // once.
        purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else {
            // getResponseCode turns null extras into IABHELPER_BAD_RESPONSE.
            int response = getResponseCode(data.getExtras());
            // Success needs both RESULT_OK and response 0; RESULT_OK with response 7 falls to the
            // last branch and reports 7, while RESULT_CANCELED reports IABHELPER_USER_CANCELLED
            // whatever the response.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                            data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (BillingResultException e) {
                    result = e.getResult();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                // A non-cancel failure whose response is 0 still needs a failure code, so
                // IABHELPER_BAD_RESPONSE is used.
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Problem purchasing item.");
            }
        }
        logDebug("Purchase finished. " + result);
        // Unlike the failure paths of launchPurchaseFlow, this calls the listener directly on the
        // caller's thread; purchase is non-null only on success.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Formats a code as number and name: 7 gives 7:Item already owned, -1005 gives -1005:User
     * cancelled, and 9 gives 9:Unknown.
     */
    static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_NAMES.length) {
            return code + ":" + RESPONSE_NAMES[code];
        }
        switch (code) {
            case IABHELPER_REMOTE_EXCEPTION:
                return code + ":Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE:
                return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED:
                return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED:
                return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED:
                return code + ":User cancelled";
            case IABHELPER_NOT_SET_UP:
                return code + ":Billing is not set up";
            default:
                return code + ":Unknown";
        }
    }

    private Inventory queryInventory() throws BillingResultException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        // Null asks for the first page; each reply may carry a token for the next, and the loop
        // ends when the token is null or empty.
        String continuationToken = null;
        do {
            Parcel data = newRequest();
            data.writeInt(API_VERSION);
            data.writeString(context.getPackageName());
            data.writeString(ITEM_TYPE_INAPP);
            data.writeString(continuationToken);
            Bundle owned = callForBundle(CALL_GET_PURCHASES, data);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingResultException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists pair by index, so a missing list or a size mismatch fails the whole
            // query.
            if (purchases == null || signatures == null || purchases.size() != signatures.size()) {
                throw new BillingResultException(IABHELPER_BAD_RESPONSE, "Bad owned items list.");
            }
            for (int i = 0; i < purchases.size(); i++) {
                // A bad signature or unparsable item skips only that item, and a later item with
                // the same SKU replaces an earlier one in the inventory.
                try {
                    inventory.addPurchase(verifiedPurchase(purchases.get(i), signatures.get(i)));
                } catch (BillingResultException e) {
                    logDebug("Owned item skipped. " + e.getResult());
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return inventory;
    }

    private Purchase verifiedPurchase(String json, String signature) throws BillingResultException {
        // Empty data or signature fails as IABHELPER_VERIFICATION_FAILED without trying the key;
        // only verified JSON is parsed.
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(signature) || !verify(json, signature)) {
            throw new BillingResultException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        }
        try {
            return new Purchase(json);
        } catch (JSONException e) {
            // Verified data that is not JSON or lacks productId becomes IABHELPER_BAD_RESPONSE.
            throw new BillingResultException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", e);
        }
    }

    /**
     * Checks Google Play's SHA1withRSA signature of the purchase data with the app's public key.
     * A key that cannot be read verifies nothing.
     */
    private boolean verify(String signedData, String signature) {
        try {
            // The key is decoded on every call; malformed Base64 or a bad key spec throws into the
            // catch and returns false, like a mismatched signature.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the text must
            // reach here unchanged.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature not verified: " + e);
            return false;
        }
    }

    private void checkSetupDone(String operation) throws BillingResultException {
        // Both checks are needed: setupDone stays false when billing was unsupported, and service
        // is null before connecting or after a disconnect.
        if (!setupDone || service == null) {
            throw new BillingResultException(IABHELPER_NOT_SET_UP, "Billing is not set up; can't " + operation + ".");
        }
    }

    private int isBillingSupported() throws BillingException {
        Parcel data = newRequest();
        data.writeInt(API_VERSION);
        data.writeString(context.getPackageName());
        data.writeString(ITEM_TYPE_INAPP);
        // This reply holds a bare int rather than a Bundle, so it is read directly instead of
        // through callForBundle, and recycled here.
        Parcel reply = call(CALL_IS_BILLING_SUPPORTED, data);
        int response = reply.readInt();
        reply.recycle();
        return response;
    }

    private Parcel newRequest() {
        Parcel data = Parcel.obtain();
        // The token must come first; the service checks it before reading the arguments.
        data.writeInterfaceToken(SERVICE_DESCRIPTOR);
        return data;
    }

    /**
     * Sends one call to the billing service and returns the reply, past its exception header.
     */
    private Parcel call(int code, Parcel data) throws BillingException {
        // The caller owns the returned reply and must recycle it; on failure it is recycled here
        // instead.
        Parcel reply = Parcel.obtain();
        try {
            if (service == null) {
                throw new BillingException("The billing service is not connected.");
            }
            service.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply header, which the catch below
            // wraps as a BillingException.
            reply.readException();
            return reply;
        } catch (BillingException e) {
            reply.recycle();
            throw e;
        } catch (Exception e) {
            reply.recycle();
            throw new BillingException("Billing service call failed: " + e);
        } finally {
            // data is recycled on every path, so callers must not touch it after this call.
            data.recycle();
        }
    }

    /**
     * Sends a call whose answer is a Bundle (null when the service gave none).
     */
    private Bundle callForBundle(int code, Parcel data) throws BillingResultException {
        try {
            Parcel reply = call(code, data);
            // A Bundle is written after an int flag, zero meaning null, so the flag is read before
            // unparceling.
            Bundle bundle = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            reply.recycle();
            return bundle;
        } catch (BillingException e) {
            // Binder failures become IABHELPER_REMOTE_EXCEPTION results that keep the call's
            // message.
            throw new BillingResultException(IABHELPER_REMOTE_EXCEPTION, e.getMessage(), e);
        }
    }

    private int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get("RESPONSE_CODE");
        // An absent code means OK; a code stored as any Number, such as Integer or Long, is read
        // through intValue; anything else is a bad response.
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Used only on paths where no buy screen started, so the purchase passed is null and the
     * listener runs later on the main thread.
     */
    private void postPurchaseResult(final PurchaseFinishedListener listener, final IabResult result) {
        logDebug("Purchase failed. " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Logger.logVerbose(message);
        }
    }

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
