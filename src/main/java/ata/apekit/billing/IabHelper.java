/*
 * Wraps the billing service binder for one context. startSetup binds and asks whether managed
 * products are supported; only after an OK answer do queryInventory, launchPurchaseFlow,
 * handleActivityResult and consume pass checkSetupDone. Purchases reach callers in two ways: as an
 * Inventory built by paging getPurchases and optionally calling getSkuDetails, or through the
 * listener that launchPurchaseFlow saves and handleActivityResult fires. Each purchase first
 * passes verify. dispose unbinds and clears all state, after which every guarded call throws.
 */
package ata.apekit.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3, managed products): binds to it, reads
 * listings and owned purchases, runs the purchase flow through the activity result, and consumes.
 * <p/>
 * With a public key, every purchase's signature is checked here and a purchase that fails is
 * dropped. Without one (null), purchases are handed on unchecked and the game server checks the
 * signature when provisioning.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Response codes the billing service returns; the negative IABHELPER codes below are this
     * helper's own, used when a call fails before or outside the service.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BIND_PACKAGE = "com.android.vending";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Always the application context, so the helper never holds on to an activity; dispose sets it
     * to null.
     */
    private Context context;
    private final String publicKey;
    private boolean debugLogging;
    /**
     * Set only when isBillingSupported answered OK; queryInventory, launchPurchaseFlow,
     * handleActivityResult and consume require it through checkSetupDone.
     */
    private boolean setupDone;
    private boolean disposed;
    private IInAppBillingService service;
    /**
     * Set by startSetup and cleared only by dispose; while it is set, a second startSetup throws,
     * even when binding failed.
     */
    private ServiceConnection serviceConnection;

    /**
     * Request code and listener of the pending purchase flow, matched and cleared by
     * handleActivityResult.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String msg) {
        if (debugLogging)
            Log.d(TAG, msg);
    }

    private void checkSetupDone(String operation) {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed; can't " + operation);
        if (!setupDone)
            throw new IllegalStateException("IabHelper is not set up; can't " + operation);
    }

    /**
     * Binds the billing service. The listener hears once whether billing of managed products is
     * supported. Throws IllegalStateException when called a second time.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed");
        if (serviceConnection != null)
            throw new IllegalStateException("IabHelper is already set up");

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service may connect after dispose; then nothing is stored and the listener
                // is not called.
                if (disposed)
                    return;
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // asInterface yields null for a null binder, which is reported as billing
                    // unavailable instead of being called.
                    response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing supported: " + response);
                if (response == BILLING_RESPONSE_RESULT_OK)
                    setupDone = true;
                // The listener gets the raw code; the message only tells success from failure.
                // Example: a RemoteException gives response -1001 with "Billing is not available".
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful" : "Billing is not available"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(BIND_PACKAGE);
        // If binding cannot start, the listener is told at once and onServiceConnected never runs;
        // the connection object stays set, so this helper cannot be set up again.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    public void dispose() {
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        disposed = true;
        setupDone = false;
        service = null;
        serviceConnection = null;
        context = null;
        // With the listener cleared, a purchase result arriving after dispose goes unclaimed:
        // handleActivityResult returns false.
        purchaseListener = null;
    }

    /**
     * Reads owned purchases and, when moreSkus is given and querySkuDetails is true, the listings
     * of those products. Blocks: call it off the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        try {
            // Owned purchases arrive in pages: a null token asks for the first page, and each
            // reply's token asks for the next until the token is null or empty.
            String continuationToken = null;
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
                        continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying owned items)");
                ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Data and signatures are paired by index, so a missing list or lists of different
                // lengths fail the whole query.
                if (data == null || signatures == null || data.size() != signatures.size())
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bad response querying owned items");
                for (int i = 0; i < data.size(); i++) {
                    // A purchase that fails its signature check is left out, but the rest of the
                    // page is still added.
                    if (verify(data.get(i), signatures.get(i))) {
                        // Keyed by SKU, so a later purchase of the same SKU replaces an earlier
                        // one; invalid JSON throws JSONException and ends the query.
                        inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature verification failed; purchase not added");
                    }
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));

            // Listings are fetched in a single call after all owned pages; a null or empty
            // moreSkus skips this step even when querySkuDetails is true.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                int response = getResponseCode(details);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying prices of items)");
                ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                if (list == null)
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bad response querying prices of items");
                for (String json : list) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            // A failed service call in either step ends up here, and the partly filled inventory
            // is dropped.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
        }
        return inventory;
    }

    /**
     * Starts the store's buy screen for sku; the result comes back through the activity's
     * onActivityResult, which must call handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
                    extraData);
            int response = getResponseCode(buyIntentBundle);
            // On a non-OK reply the listener is told directly, and no request code or listener is
            // saved.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Saved before the buy screen starts, because handleActivityResult needs the code to
            // recognise the result and the listener to report it.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns true when the result belonged to the purchase flow; the purchase listener then hears
     * the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This test comes before checkSetupDone, so a result with another request code, or one
        // arriving with no flow pending (including after dispose), returns false instead of
        // throwing.
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        checkSetupDone("handleActivityResult");
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback runs, so each flow is reported at most once, and a listener
        // that starts a new purchase from its callback keeps the new one.
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both RESULT_OK from the activity and an OK response code; RESULT_OK with
        // an error code reaches the last branch and reports that code.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            if (!verify(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"),
                        null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity reports the helper's own cancel code, whatever response code
            // the service sent.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        }
        return true;
    }

    /**
     * Consumes an owned purchase so it can be bought again. Blocks: call it off the main thread.
     */
    public void consume(Purchase purchase) throws IabException {
        checkSetupDone("consume");
        // The token is the purchase JSON's "token" field, else "purchaseToken", else empty; an
        // empty token is rejected without calling the service.
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token))
            throw new IabException(IABHELPER_BAD_RESPONSE, "Can't consume " + purchase.getSku() + ". No token.");
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * A missing bundle or RESPONSE_CODE counts as OK, an Integer or Long is returned as an int,
     * and any other type gives IABHELPER_BAD_RESPONSE. Example: Long 6 gives 6; a String gives
     * -1002.
     */
    private static int getResponseCode(Bundle bundle) {
        Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer)
            return (Integer) o;
        if (o instanceof Long)
            return (int) (long) (Long) o;
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * With a public key, true only when signature is a valid SHA1withRSA signature of data.
     * Without a key nothing is checked here.
     */
    private boolean verify(String data, String signature) {
        if (publicKey == null)
            return true;
        try {
            // The key is decoded on every call; a key that fails to decode or parse throws inside
            // the try, so every check then fails.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the string as received, so the data
            // has to be checked before any reparsing or reformatting.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed", e);
            return false;
        }
    }
}
