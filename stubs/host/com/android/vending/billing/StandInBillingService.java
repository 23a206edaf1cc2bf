// Stand-in for the Play Store's in-app billing service: owns nothing, a purchase ends unpaid unless a test calls setPaidForTest.
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the billing calls of ata.apekit.billing.IabHelper in process. Listings exist only for
 * products given to {@link #offer}: the host offers the app's products, those the game server
 * stand-in sells through Play, as Play lists a published app's products to every user. Without
 * {@link #setPaidForTest}(true) every purchase flow ends with "user canceled" and nothing is owned. When paid, a purchase is owned until consumed and
 * carries an empty signature: no key is made. The game server stand-in asks {@link #holds} instead,
 * as a server would ask Play about a purchase token.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private static boolean paid;
    private static final Map<String, String> prices = new LinkedHashMap<String, String>();
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    private static Intent lastPurchaseResult;

    private final Application app;
    private int orderCount;

    private StandInBillingService(Application app) {
        this.app = app;
    }

    /** Makes bindService for the billing intent connect to a new stand-in; forgets earlier state. */
    public static StandInBillingService install(Application app) {
        paid = false;
        prices.clear();
        owned.clear();
        lastPurchaseResult = null;
        StandInBillingService service = new StandInBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), service);
        return service;
    }

    /** Lists a product with its display price. */
    public static void offer(String sku, String price) {
        prices.put(sku, price);
    }

    /** For tests only: whether purchase flows end paid. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /** Play's record: true while this purchase, exactly as given, is owned and not consumed. */
    public static boolean holds(String purchaseData) {
        try {
            String token = new JSONObject(purchaseData).optString("purchaseToken", null);
            return token != null && purchaseData.equals(owned.get(token));
        } catch (JSONException e) {
            return false;
        }
    }

    /** The activity result the store's buy screen would return for the last paid purchase. */
    public static Intent lastPurchaseResult() {
        return lastPurchaseResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", prices.get(sku), "title", sku));
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku))
            return response(ITEM_UNAVAILABLE);
        if (!paid)
            return response(USER_CANCELED);
        String token = packageName + "." + sku + "." + (++orderCount);
        String purchase = json("orderId", String.valueOf(orderCount), "packageName", packageName, "productId", sku,
                "purchaseTime", String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
                "developerPayload", developerPayload, "purchaseToken", token);
        owned.put(token, purchase);
        lastPurchaseResult = new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, orderCount,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"),
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++)
            signatures.add("");
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(String... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2)
                o.put(keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }
}
