/*
 * Combines Google Play in-app billing through IabHelper with this app's product list from the
 * server, and reports the results as Otto bus events. start() sets up billing and retries with a
 * doubling delay. Once setup succeeds, the server products are fetched. A single worker thread
 * then queries Play inventory for their SKUs, keeps the products Play knows, and hands the
 * inventory back to the handler thread. There each owned purchase is provisioned with the server
 * and consumed after the server accepts it. Events go through postEvent, which queues them until
 * resume() flushes them, and the hosting activity must forward results through
 * handleActivityResult for purchases to complete.
 */
package ata.stingray.core.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import ata.apekit.billing.IabException;
import ata.apekit.billing.IabHelper;
import ata.apekit.billing.IabResult;
import ata.apekit.billing.Inventory;
import ata.apekit.billing.Purchase;
import ata.apekit.billing.SkuDetails;
import ata.apekit.resources.externalstore.PlayStoreProduct;
import ata.apekit.util.ApeLog;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.Metadata;
import ata.stingray.core.clients.PlayStoreClient;
import ata.stingray.core.events.client.billing.PlayStoreInventoryResultEvent;
import ata.stingray.core.events.client.billing.PlayStoreProductsEvent;
import ata.stingray.core.events.client.billing.PlayStorePurchaseEvent;
import ata.stingray.core.events.client.billing.StartProvisionProductEvent;
import ata.stingray.core.events.server.store.GetPlayStoreProductsEvent;
import ata.stingray.core.events.server.store.ProvisionProductEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class PlayStoreManager {

    public static final String TAG = PlayStoreManager.class.getCanonicalName();

    protected Context context;
    /**
     * Bound to the looper of the thread that runs the constructor; it carries setup retries,
     * inventory results from the worker, and bus posts made off the main thread.
     */
    protected Handler handler;

    protected Bus bus;
    /**
     * Last successfully queried inventory; null until the first query succeeds, so before then the
     * inventory producer hands out a null inventory.
     */
    protected Inventory currentInventory;
    /**
     * Replaced by a new list on each inventory query rather than cleared in place.
     */
    protected List<PlayStoreProduct> activeProductList = new ArrayList<>();
    protected boolean isResumed = false;
    /**
     * Events posted while paused, delivered in the order they were added when resume() runs.
     */
    protected Queue<Object> eventQueue = new LinkedList<>();
    /**
     * Milliseconds before the next setup retry, doubled after each failure: 2000, then 4000, then
     * 8000.
     */
    private int backoffDelay = 2000;

    protected IabHelper iabHelper;
    /**
     * Set only when billing setup succeeds and cleared by stop(); worker jobs and
     * handleActivityResult check it before touching iabHelper.
     */
    protected boolean isInitialized;
    protected PlayStoreClient playStoreClient;
    protected CallbackCreator cbCreator;

    /**
     * Single worker, so the blocking IabHelper calls (inventory query and consume) run off the
     * handler thread, one at a time in post order.
     */
    protected HandlerThread backgroundThread;
    protected Handler backgroundHandler;

    @Inject
    public PlayStoreManager(Context context, Bus bus, PlayStoreClient playStoreClient, CallbackCreator cbCreator) {
        this.context = context;
        this.bus = bus;
        this.playStoreClient = playStoreClient;
        this.cbCreator = cbCreator;

        handler = new Handler();

        backgroundThread = new HandlerThread("PlayStoreManager-Worker");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // Registering also lets Otto call the @Produce methods below, so a new subscriber
        // immediately gets the current products and inventory.
        bus.register(this);
    }

    /**
     * Stops the worker looper and unregisters from the bus when the instance is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        backgroundThread.quit();
        bus.unregister(this);
        super.finalize();
    }

    /**
     * Does nothing once setup has succeeded. Otherwise it creates a fresh IabHelper and starts
     * setup: success marks billing ready and starts the product and inventory query, while failure
     * schedules start() again on the handler.
     */
    public void start() {
        if (!isInitialized) {
            iabHelper = new IabHelper(context, null);

            if (Metadata.DEBUG) {
                iabHelper.enableDebugLogging(true);
            }

            try {
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            isInitialized = true;
                            queryInventoryAndProducts();
                        } else {

                            Log.e(TAG, "Result from starting IAB: " + result.getMessage());
                            // Failures with response 3 are still retried but not reported through
                            // ApeLog.
                            if (result.getResponse() != 3) {
                                ApeLog.logException(new IabException(result.getResponse(), result.getMessage()));
                            }

                            // Retry setup with an increasing delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    start();
                                }
                            }, backoffDelay);
                            // Doubling after scheduling means the first retry waits 2000 ms and
                            // the second 4000 ms.
                            backoffDelay *= 2;
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // A setup call that throws IllegalStateException is only logged; no retry is
                // scheduled from here.
                Log.w(TAG, "IAB already initialized", e);
            }
        }
    }

    /**
     * Flushes queued events with direct bus posts on the calling thread, then empties the queue.
     */
    public void resume() {
        isResumed = true;
        for (Object event : eventQueue) {
            bus.post(event);
        }

        eventQueue.clear();
    }

    /**
     * Besides marking paused, this drops everything still scheduled on both handlers: pending
     * setup retries, queued inventory and consume jobs, and cross-thread bus posts that have not
     * run yet.
     */
    public void pause() {
        isResumed = false;

        // Clear out any pending updates
        handler.removeCallbacksAndMessages(null);
        backgroundHandler.removeCallbacksAndMessages(null);
    }

    public void stop() {
        // Cleared first so worker jobs that are still queued see the flag and skip their IabHelper
        // calls.
        isInitialized = false;
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Returns true only when IabHelper recognised and handled the result; it returns false before
     * setup, after stop(), or when the helper throws IllegalStateException.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (isInitialized && iabHelper != null) {
                return iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
        } catch (IllegalStateException e) {
            // Do nothing
        }
        return false;
    }

    /** Can the user make purchases? */
    public boolean isPurchasingEnabled() {
        return isInitialized;
    }

    /**
     * Server products come first because their SKUs drive the Play query. On a server failure the
     * inventory is still queried with no SKUs, so owned purchases can still be provisioned while
     * the active product list ends up empty.
     */
    public void queryInventoryAndProducts() {
        // Start by getting this app's PlayStoreProducts from the server.
        playStoreClient.getProducts(context.getPackageName(), new Callback<GetPlayStoreProductsEvent>() {

            @Override
            public void success(GetPlayStoreProductsEvent getPlayStoreProducts, Response response) {
                queryInventoryAndProductsInternal(getPlayStoreProducts.response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Still query the PlayStore inventory, without any server products.
                queryInventoryAndProductsInternal(null);
            }
        });
    }

    protected void queryInventoryAndProductsInternal(final List<PlayStoreProduct> productList) {
        // Besides getting the actual purchasable items ("inventory"), we need to query PlayStore
        // for the skuDetails for each product, which is attached to the product for later use.
        // Do this on a background thread.
        backgroundHandler.post(new Runnable() {

            @Override
            public void run() {
                // Re-checked on the worker because stop() may have run after this job was queued.
                if (isInitialized) {
                    final List<String> productSkus = new ArrayList<>();
                    if (productList != null) {
                        for (PlayStoreProduct product : productList) {
                            productSkus.add(product.productId);
                        }
                    }

                    try {
                        // Blocking call, which is why this job runs on the worker thread.
                        final Inventory inv = iabHelper.queryInventory(true, productSkus);
                        // Runs on the worker, so activeProductList is replaced here before the
                        // inventory result reaches the handler thread.
                        updateActiveProducts(productList, inv);

                        // The inventory is stored and purchases provisioned on the handler thread,
                        // not the worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onQueryInventorySuccess(inv);
                            }
                        });
                    } catch (final IabException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onQueryInventoryFailed(e);
                            }
                        });
                    } catch (final IllegalStateException e) {
                        // An IllegalStateException is logged here as well as in
                        // onQueryInventoryFailed, then reported the same way as an IabException.
                        Log.w(TAG, "IAB in illegal state", e);
                        ApeLog.logException(e);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onQueryInventoryFailed(e);
                            }

                        });
                    }
                }
            }
        });

    }

    /** Store the list of products that are active, which are the intersection of 1) the skus that
     *  exist on the server, and 2) the skus that the app has queried for and gotten in the PlayStore
     *  inventory.
     */
    protected void updateActiveProducts(List<PlayStoreProduct> externalStoreProducts, Inventory playStoreInventory) {
        activeProductList = new ArrayList<>();
        if (externalStoreProducts != null) {
            for (PlayStoreProduct externalStoreProduct : externalStoreProducts) {
                SkuDetails product = playStoreInventory.getSkuDetails(externalStoreProduct.productId);
                if (product != null) {
                    externalStoreProduct.skuDetails = product;
                    activeProductList.add(externalStoreProduct);
                }
            }
        }
        postEvent(producePlayStoreProductsEvent());
    }

    protected void onQueryInventorySuccess(Inventory inv) {
        // Stored before posting so the producer builds the event from the new inventory.
        currentInventory = inv;
        postEvent(producePlayStoreInventoryResultEvent());
        // Every owned purchase is sent to the server, including ones whose earlier consume failed,
        // so an unconsumed purchase is retried after each successful query.
        provisionPendingPurchases(inv);
    }

    protected void onQueryInventoryFailed(Exception exception) {
        ApeLog.logException(exception);
        // The failure event carries a null inventory and the exception; currentInventory keeps its
        // previous value.
        postEvent(new PlayStoreInventoryResultEvent(null, exception));
    }

    /**
     * Otto calls this for each new subscriber of PlayStoreProductsEvent, handing it the current
     * active list.
     */
    @Produce
    public PlayStoreProductsEvent producePlayStoreProductsEvent() {
        return new PlayStoreProductsEvent(activeProductList);
    }

    @Produce
    public PlayStoreInventoryResultEvent producePlayStoreInventoryResultEvent() {
        return new PlayStoreInventoryResultEvent(currentInventory, null);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        // Overload that sends an empty developer payload.
        launchPurchaseFlow(activity, sku, requestCode, "");
    }

    /**
     * Needs start() to have created iabHelper. The listener posts a PlayStorePurchaseEvent with
     * the purchase. On failure that event also carries an IabException, except for response -1005,
     * which gets a null exception.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, String developerPayload) {
        try {
            iabHelper.launchPurchaseFlow(activity, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isSuccess()) {
                        postEvent(new PlayStorePurchaseEvent(info, null));
                    } else {
                        IabException e = null;
                        if (result.getResponse() != -1005) {
                            // Don't log cancellations
                            e = new IabException(result.getResponse(), result.getMessage());
                            ApeLog.logException(e);
                        }
                        postEvent(new PlayStorePurchaseEvent(info, e));
                    }
                }
            }, developerPayload);
        } catch (IllegalStateException e) {
            Log.w(TAG, "IAB in illegal state", e);
            ApeLog.logException(e);
            // A synchronous failure is reported the same way, with no purchase and the caught
            // exception.
            postEvent(new PlayStorePurchaseEvent(null, e));
        }
    }

    // Let the server know that we've purchased a product and are ready to provision it
    protected void provisionPendingPurchases(Inventory inventory) {
        for (final Purchase purchase : inventory.getAllPurchases()) {
            provisionPurchase(purchase);
        }
    }

    // Let the server know that we've purchased a product and are ready to provision it
    public void provisionPurchase(final Purchase purchase) {
        // Posted before the request so listeners know provisioning has begun; the server then gets
        // the package name with the purchase's original JSON and signature.
        postEvent(new StartProvisionProductEvent());
        playStoreClient.purchaseProduct(context.getPackageName(), purchase.getOriginalJson(), purchase.getSignature(),
                new Callback<ProvisionProductEvent>() {

            @Override
            public void failure(RetrofitError error) {
                // On failure the purchase stays unconsumed and a ProvisionProductEvent with only
                // the error set is posted, so the purchase is sent again after the next successful
                // inventory query.
                ApeLog.logException(error);
                final ProvisionProductEvent ev = new ProvisionProductEvent();
                ev.error = error;
                postEvent(ev);
            }

            @Override
            public void success(ProvisionProductEvent provisionProductEvent, Response response) {
                // Consumed only after the server accepted it, so this code consumes no purchase
                // that the server has not provisioned.
                postEvent(provisionProductEvent);
                consumePurchase(purchase);
            }
        });
    }

    /**
     * Runs on the worker because consume blocks, and skips the work if stop() has cleared
     * isInitialized.
     */
    protected void consumePurchase(final Purchase purchase) {
        backgroundHandler.post(new Runnable() {

            @Override
            public void run() {
                if (isInitialized) {
                    try {
                        // The inventory entry is erased only after consume returns; if consume
                        // throws, both the Play purchase and the local entry remain.
                        iabHelper.consume(purchase);
                        if (currentInventory != null) {
                            // Also remove the purchase from the existing inventory
                            currentInventory.erasePurchase(purchase.getSku());
                        }
                    } catch (IabException e) {
                        // Just log; the purchase stays unconsumed
                        ApeLog.logException(e);
                    } catch (IllegalStateException e) {
                        Log.w("IAB in illegal state", e);
                        ApeLog.logException(e);
                    }
                }
            }
        });
    }

    /**
     * While paused, every event is queued, whatever thread calls. When resumed, calls from off the
     * main looper are reposted through handler, and main-thread calls post directly.
     */
    private void postEvent(final Object event) {
        if (!isResumed) {
            eventQueue.add(event);
        } else {
            // Always post things to the main thread
            if (Looper.getMainLooper() != Looper.myLooper()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        bus.post(event);
                    }
                });
            } else {
                bus.post(event);
            }
        }
    }
}
