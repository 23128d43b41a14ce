/*
 * Wraps one store-specific billing backend behind static calls that the app uses to load the price
 * of one product SKU, start its purchase and learn whether it is owned. initialize picks a backend
 * from AppPrefs.getStore(), attaches the EntitlementListener and connects. Results arrive later
 * through callbacks that call onGranted or onRevoked and set the shared price, loaded and busy
 * state that getPrice, isReady and isRequestPending read. The Google Play backend needs
 * handleActivityResult to be forwarded from the hosting activity so its purchase flow can finish.
 * The Amazon backend gets its results through a registered PurchasingListener that also keeps
 * entitlement records in a local data source.
 */
package com.calnedor.funfortoddlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import billing.iab.util.IabHelper;
import billing.iab.util.IabResult;
import billing.iab.util.Inventory;
import billing.iab.util.Purchase;
import billing.iab.util.SkuDetails;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.iap.EntitlementRecord;
import com.amazon.iap.EntitlementsDataSource;
import com.amazon.iap.MySku;
import com.amazon.iap.UserIapData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager {

    /**
     * The single backend behind every static call. It is null before initialize succeeds, when
     * AppPrefs names no supported store, and after release; in those cases each wrapper returns
     * false or an empty string, or does nothing.
     */
    private static StoreManager manager;

    /**
     * Returns true only when a backend exists and reports that it consumed the result.
     * AmazonStoreManager does not override onActivityResult, so with that backend this always
     * returns false.
     */
    static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if (manager != null) {
            result = manager.onActivityResult(requestCode, resultCode, data);
        }
        return result;
    }

    /**
     * Repeated calls reuse the existing backend but still replace its listener and call connect
     * again. For Google Play that creates a new IabHelper; for Amazon it releases and replaces the
     * observer. If create throws, the exception is only printed and manager stays null, so the
     * listener is never attached.
     */
    public static void initialize(Context context, EntitlementListener listener) {
        if (BillingManager.manager == null) {
            try {
                BillingManager.manager = StoreManager.create(context.getApplicationContext());
            } catch (ManagerException e) {
                e.printStackTrace();
            }
        }
        if (BillingManager.manager != null) {
            manager.setListener(listener);
            manager.connect();
        }

    }

    /**
     * Does nothing before initialize succeeds. For Google Play the outcome arrives later in the
     * purchase listener; for Amazon it arrives in onPurchaseResponse.
     */
    static void launchPurchase(Activity mainActivity) {
        if (manager != null) {
            manager.launchPurchase2(mainActivity);
        }
    }

    static boolean isReady() {
        boolean result = false;
        if (manager != null) {
            result = manager.isLoaded();
        }
        return result;
    }

    static boolean isRequestPending() {
        boolean result = false;
        if (manager != null) {
            result = manager.isBusy();
        }
        return result;
    }

    /**
     * Callers get an empty string until a store response has set the price.
     */
    static String getPrice() {
        String result = "";
        if (manager != null && manager.getPrice() != null) {
            result = manager.getPrice();
        }
        return result;
    }

    /**
     * Clearing manager lets the next initialize create a new backend. The static price in
     * StoreManager is not cleared, so once a new backend exists getPrice can return the last
     * loaded value before any new response arrives.
     */
    static void release() {
        if (manager != null) {
            manager.release();
            BillingManager.manager = null;
        }
    }

    /**
     * Receives entitlement changes from the backend callbacks. onGranted can fire more than once
     * for one purchase: a successful Amazon purchase response grants once through grantPurchase
     * and again directly.
     */
    public abstract static class EntitlementListener {
        public abstract void onGranted();

        public abstract void onRevoked();
    }

    /**
     * Thrown by StoreManager.create when AppPrefs names neither supported store.
     */
    static class ManagerException extends Exception {
        ManagerException(String message) {
            super(message);
        }
    }

    /**
     * Holds the state both backends share. loaded and busy belong to each instance, while price is
     * static, so it is shared by all instances and survives release.
     */
    private abstract static class StoreManager {
        private static String price;
        private boolean loaded = false;
        private boolean busy = false;
        private Context context;

        StoreManager(Context context) {
            this.context = context;
        }

        /**
         * Chooses the backend from the current AppPrefs store value. Any store other than the two
         * handled here makes create throw.
         */
        static StoreManager create(Context context) throws ManagerException {

            if (AppPrefs.getStore() == AppPrefs.Store.GOOGLE_PLAY) {
                return new GooglePlayManager(context);
            } else if (AppPrefs.getStore() == AppPrefs.Store.AMAZON) {
                return new AmazonStoreManager(context);
            } else {
                throw new ManagerException("No Valid Manager found");
            }

        }

        public abstract void connect();

        /**
         * Default for backends that do not get purchase results through an activity result;
         * returning false reports the result as not consumed.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }

        public abstract void launchPurchase2(Activity activity);

        public abstract void release();

        public abstract void setListener(EntitlementListener listener);

        protected Context getContext() {
            return this.context;
        }

        /**
         * True while the Google Play backend is setting up or querying inventory. The Amazon
         * backend never sets it, so isRequestPending stays false there.
         */
        boolean isBusy() {
            return busy;
        }

        void setBusy(boolean busy) {
            this.busy = busy;
        }

        /**
         * Set once and never cleared. Google Play sets it after a successful inventory query;
         * Amazon sets it after a successful product data or user data response.
         */
        boolean isLoaded() {
            return this.loaded;
        }

        void markLoaded() {
            this.loaded = true;
        }

        String getPrice() {
            return StoreManager.price;
        }

        void setPrice(String price) {
            StoreManager.price = price;
        }

        /**
         * Works through IabHelper in steps: connect starts setup, the setup callback queries
         * inventory for the one SKU, and the query callback sets the price and the entitlement.
         * launchPurchase2 uses the helper that connect creates.
         */
        private static class GooglePlayManager extends StoreManager {

            private EntitlementListener listener;

            private IabHelper helper;


            /**
             * Created in connect and used by the setup callback; each connect replaces the
             * previous listener.
             */
            private IabHelper.QueryInventoryFinishedListener queryListener;
            /**
             * Built on the first purchase and reused for later ones.
             */
            private IabHelper.OnIabPurchaseFinishedListener purchaseListener;


            GooglePlayManager(Context context) {
                super(context);


            }

            /**
             * Setting helper to null makes callbacks that arrive after release see helper == null
             * and ignore their results. If dispose throws, the assignment is skipped and helper
             * keeps its value.
             */
            public void release() {

                if (helper != null) {
                    try {
                        helper.dispose();
                        helper = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Without a helper there is no purchase flow to match the result against, so false
                // is returned.
                boolean alreadyHandled = false;
                if (helper == null) {
                    return alreadyHandled;
                }
                return helper.handleActivityResult(requestCode, resultCode, data);

            }

            @Override
            public void connect() {
                // Busy stays true until one of three exits clears it: a failed setup, an
                // IllegalStateException from the query, or the end of the inventory callback.
                this.setBusy(true);


                queryListener = new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {

                        // A failed query, or one finishing after release, leaves price,
                        // entitlement and loaded unchanged. Only busy is cleared below.
                        if (helper != null && !result.isFailure()) {

                            // getSkuDetails returns null when the SKU is absent from the query
                            // result, and the previous price stays in place.
                            SkuDetails allCategoriesPurchase = inventory.getSkuDetails("com.calnedor.funfortoddlers.allpuzzles");


                            if (allCategoriesPurchase != null) {
                                setPrice(allCategoriesPurchase.getPrice());
                            }


                            Purchase unlockPurchase = inventory.getPurchase("com.calnedor.funfortoddlers.allpuzzles");


                            // A query that finds no accepted purchase calls onRevoked, even if the
                            // entitlement was never granted.
                            boolean isValidAllCategoriesPurchase = (unlockPurchase != null && verifyPurchase(unlockPurchase));

                            if (isValidAllCategoriesPurchase) {
                                getListener().onGranted();
                            } else {
                                getListener().onRevoked();
                            }

                            // Reached only after a successful query, so isReady stays false when
                            // setup or the query fails.
                            markLoaded();
                        }
                        setBusy(false);


                    }
                };
                helper = new IabHelper(getContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                helper.enableDebugLogging(false);

                // Setup finishes asynchronously. The inventory query is started only from this
                // callback, because it needs the completed setup.
                helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult mResult) {
                        // helper can be null here if release ran while setup was pending.
                        if (!mResult.isSuccess() || helper == null) {
                            setBusy(false);
                            return;
                        }

                        List<String> skuList = new ArrayList<String>();
                        skuList.add("com.calnedor.funfortoddlers.allpuzzles");
                        try {
                            // The true flag asks for SKU details as well as purchases, which is
                            // what lets the query callback read the price.
                            helper.queryInventoryAsync(true, skuList, queryListener);
                        } catch (IllegalStateException e) {
                            setBusy(false);

                            e.printStackTrace();
                        }
                    }
                });


            }

            @Override
            public void launchPurchase2(Activity activity) {
                // The listener is created once and reused. Only the grant branches call the
                // entitlement listener. A failed, unverified or other-SKU result returns without
                // onRevoked and leaves the current entitlement as it was.
                if (purchaseListener == null) {
                    purchaseListener =
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    if (helper == null) {
                                        // The owned-item response is checked before isFailure,
                                        // because IabResult counts every non-OK response, this one
                                        // included, as a failure.
                                        return;
                                    } else if (result.getResponse() == 7) {
                                        // 7: the item is already owned
                                        getListener().onGranted();
                                    } else if (result.isFailure()) {
                                        return;
                                    } else if (!verifyPurchase(info)) {
                                        return;
                                    } else if (info.getSku().equals("com.calnedor.funfortoddlers.allpuzzles")) {
                                        getListener().onGranted();
                                    }
                                }
                            };
                }
                // Uses the helper created by connect. The fixed request code passed here is what
                // helper.handleActivityResult matches when onActivityResult is forwarded.
                helper.launchPurchaseFlow(
                        activity,
                        "com.calnedor.funfortoddlers.allpuzzles", 10001, purchaseListener, "");


            }

            @Override
            public void setListener(EntitlementListener listener) {
                this.listener = listener;
            }

            EntitlementListener getListener() {
                return this.listener;
            }

            // every purchase is accepted
            boolean verifyPurchase(Purchase purchase) {

                purchase.getOrderId();


                return true;
            }


        }

        /**
         * Works through PurchasingService, whose responses arrive in AmazonPurchaseObserver.
         * connect registers a new observer and then sends user data, product data and purchase
         * updates requests. Each request is answered by one of the observer's callbacks.
         */
        private static class AmazonStoreManager extends StoreManager {

            private EntitlementListener listener;

            private AmazonPurchaseObserver observer;

            AmazonStoreManager(Context context) {
                super(context);


            }

            /**
             * Asks for data on every SKU in MySku, but onProductDataResponse reads the price of
             * ALL_CATEGORIES_SKU only.
             */
            private void requestProductData() {

                Set<String> productSkus = new HashSet<String>();
                for (MySku mySku : MySku.values()) {

                    productSkus.add(mySku.getSku());
                }
                PurchasingService.getProductData(productSkus);
            }

            public void release() {

                // Drops the listener, closes the observer's data source through observer.release,
                // and drops the observer.
                listener = null;
                if (observer != null) {
                    observer.release();
                }
                observer = null;
            }

            @Override
            public void connect() {
                // Releasing the old observer closes its data source before the new observer opens
                // another one.
                if (observer != null) {
                    observer.release();
                }
                // The observer is created before the requests below because its constructor
                // registers it as the listener that receives their responses.
                observer = new AmazonPurchaseObserver(this.getContext(), this);
                PurchasingService.getUserData();
                requestProductData();
                // false asks for updates since the last sync rather than the full purchase
                // history.
                PurchasingService.getPurchaseUpdates(false);


            }

            @Override
            public void launchPurchase2(Activity activity) {

                // Uses the observer created by connect; the result arrives in onPurchaseResponse.
                observer.sendPurchaseRequest();
            }


            @Override
            public void setListener(EntitlementListener listener) {
                this.listener = listener;
            }

            EntitlementListener getListener() {
                return this.listener;
            }


            /**
             * Receives the PurchasingService responses for one manager. It keeps the current user
             * in userIapData, records or cancels entitlements in the local EntitlementsDataSource,
             * and notifies the manager's listener.
             */
            private static class AmazonPurchaseObserver implements PurchasingListener {

                private EntitlementsDataSource dataSource;
                private AmazonStoreManager manager;

                private UserIapData userIapData;


                AmazonPurchaseObserver(Context context, AmazonStoreManager manager) {
                    this.manager = manager;
                    this.dataSource = new EntitlementsDataSource(context);
                    PurchasingService.registerListener(context, this);
                    // The data source stays open from here until release closes it.
                    openDataSource();


                }

                @Override
                public void onProductDataResponse(ProductDataResponse productDataResponse) {
                    final ProductDataResponse.RequestStatus status =
                            productDataResponse.getRequestStatus();
                    Log.d("AMAZONAPPSTORE",
                            "onProductDataResponse: RequestStatus (" + status + ")");

                    // Only SUCCESSFUL changes state: it stores the price of ALL_CATEGORIES_SKU if
                    // present and marks the manager loaded. FAILED and NOT_SUPPORTED are only
                    // logged and are not retried.
                    switch (status) {
                        case SUCCESSFUL:
                            Log.d("AMAZONAPPSTORE",
                                    "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                            final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
                            Log.d("AMAZONAPPSTORE",
                                    "onProductDataResponse: " + unavailableSkus.size() +
                                            " unavailable skus");

                            for (Map.Entry<String, Product> entry : productDataResponse.getProductData().entrySet()) {
                                String key = entry.getKey();
                                Product p = entry.getValue();
                                if (MySku.ALL_CATEGORIES_SKU.getSku().equals(key)) {
                                    String pr = p.getPrice();
                                    Log.d("AMAZONAPPSTORE",
                                            "the price is " + pr);
                                    manager.setPrice(pr);
                                }
                            }


                            // Marked loaded even when the SKU is missing from the product data; in
                            // that case the price stays as it was.
                            manager.markLoaded();

                            break;
                        case FAILED:
                            Log.d("AMAZONAPPSTORE",
                                    "onProductDataResponse: failed, should retry request");
                            break;
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE",
                                    "onProductDataResponse: NOT_SUPPORTED, should retry request");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPurchaseResponse(PurchaseResponse response) {
                    final String requestId = response.getRequestId()
                            .toString();
                    final String userId = response.getUserData()
                            .getUserId();
                    final PurchaseResponse.RequestStatus status = response.getRequestStatus();
                    Log.d("AMAZONAPPSTORE",
                            "onPurchaseResponse: requestId (" + requestId
                                    + ") userId (" + userId
                                    + ") purchaseRequestStatus (" + status
                                    + ")");
                    // SUCCESSFUL stores the user data, processes the receipt and notifies the
                    // listener. ALREADY_PURCHASED grants without a receipt and without writing a
                    // local record. The other statuses are only logged.
                    switch (status) {
                        case SUCCESSFUL:
                            final Receipt receipt = response.getReceipt();
                            // Has to run before processReceipt, because grantPurchase reads the
                            // marketplace from userIapData.
                            updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                            Log.d("AMAZONAPPSTORE",
                                    "onPurchaseResponse: receipt json:" + receipt.toJSON());

                            processReceipt(response.getRequestId().toString(), receipt, response.getUserData());


                            // Sent whatever processReceipt did with the receipt. When
                            // grantPurchase accepts the receipt, the listener hears onGranted
                            // twice.
                            notifyGranted();


                            break;
                        case ALREADY_PURCHASED:
                            Log.i("AMAZONAPPSTORE",
                                    "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                            notifyGranted();
                            break;
                        case INVALID_SKU:
                            Log.d("AMAZONAPPSTORE",
                                    "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already. sku " + response.getReceipt().getSku());


                            break;
                        case FAILED:
                            Log.d("AMAZONAPPSTORE",
                                    "onPurchaseResponse: failed so remove purchase request from local storage");


                            break;
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE",
                                    "onPurchaseResponse: Not supported so remove purchase request from local storage");


                            break;
                        default:
                            break;
                    }
                }

                /**
                 * Reaches the listener through manager, so it relies on this observer still being
                 * attached to a manager.
                 */
                private void notifyGranted() {
                    manager.getListener().onGranted();

                }

                @Override
                public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {


                    Log.d("AMAZONAPPSTORE",
                            "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                                    + ") purchaseUpdatesResponseStatus ("
                                    + response.getRequestStatus()
                                    + ") userId (" + response.getUserData().getUserId() + ")");
                    // On success, each receipt in the page is processed. When hasMore is true, the
                    // next page is requested with the same false flag and arrives back in this
                    // method.
                    switch (response.getRequestStatus()) {
                        case SUCCESSFUL:
                            // Stored before the receipts are processed, because grantPurchase
                            // reads the marketplace from userIapData.
                            updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());


                            for (final Receipt receipt : response.getReceipts()) {
                                processReceipt(response.getRequestId().toString(), receipt, response.getUserData());

                            }
                            if (response.hasMore()) {
                                PurchasingService.getPurchaseUpdates(false);
                            }
                            break;
                        case FAILED:
                            Log.d("AMAZONAPPSTORE",
                                    "onProductDataResponse: failed, should retry request");
                            break;
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE",
                                    "onProductDataResponse: not supported, should retry request");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onUserDataResponse(UserDataResponse response) {


                    Log.d("AMAZONAPPSTORE",
                            "onGetUserDataResponse: requestId (" + response.getRequestId()
                                    + ") userIdRequestStatus: "
                                    + response.getRequestStatus()
                                    + ")");

                    final UserDataResponse.RequestStatus status = response.getRequestStatus();
                    switch (status) {
                        case SUCCESSFUL:
                            Log.d("AMAZONAPPSTORE", "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                                    + ", marketplace (" + response.getUserData().getMarketplace()
                                    + ") ");
                            updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                            // Marks the manager loaded whatever happened to the product data
                            // request, so isReady can turn true before any price is known.
                            manager.markLoaded();

                            break;

                        case FAILED:
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE", "onUserDataResponse " + ((status == UserDataResponse.RequestStatus.FAILED) ? "failed" : "not supported") + ", status code is " + status);

                            // Passing null drops any stored user data.
                            updateUserData(null, null);
                            break;
                    }
                }

                /**
                 * Keeps userIapData in line with the latest response. A null userId clears it and
                 * a different userId replaces it. The same userId keeps the existing object even
                 * when the marketplace differs.
                 */
                private void updateUserData(String userId, String marketplace) {

                    if (userId == null) {
                        if (userIapData == null) {

                            return;
                        }
                        userIapData = null;
                    } else {


                        if (userIapData == null || !userId.equals(userIapData.getAmazonUserId())) {
                            userIapData = new UserIapData(userId, marketplace);
                        }

                    }

                }

                /**
                 * Accepts only receipts whose SKU maps, for the stored marketplace, to
                 * ALL_CATEGORIES_SKU. Any other receipt is reported to PurchasingService as
                 * UNAVAILABLE, and the listener is not called.
                 */
                private void grantPurchase(final Receipt receipt,
                                           final UserData userData) {


                    final MySku sku =
                            MySku.fromSku(receipt.getSku(),
                                    userIapData.getAmazonMarketplace());

                    if (sku != MySku.ALL_CATEGORIES_SKU) {
                        Log.w("AMAZONAPPSTORE", "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
                        // consume the receipt for invalid entitlement purchases


                        PurchasingService
                                .notifyFulfillment(
                                        receipt.getReceiptId(),
                                        FulfillmentResult.UNAVAILABLE);

                        return;
                    }

                    // The entitlement is recorded before the listener is notified and before
                    // FULFILLED is reported. If any step throws, the error is logged, the
                    // remaining steps are skipped, and no fulfillment is reported.
                    try {
                        recordEntitlement(receipt, userData.getUserId());


                        notifyGranted();


                        /**
                         * notify Amazon service about the fulfillment result
                         */
                        PurchasingService
                                .notifyFulfillment(
                                        receipt.getReceiptId(),
                                        FulfillmentResult.FULFILLED);
                    } catch (final Throwable th) {
                        Log.e("AMAZONAPPSTORE", "Failed to grant entitlement purchase, with error " + th.getMessage());

                    }
                }

                /**
                 * Only ENTITLED receipts are handled. Consumable and subscription receipts are
                 * ignored and no fulfillment is reported for them.
                 */
                void processReceipt(String requestId, Receipt receipt, UserData userData) {

                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            handleReceipt(receipt, userData);
                            break;

                        default:
                            break;
                    }
                }

                private void handleReceipt(final Receipt receipt, final UserData userData) {


                    // Errors from either branch are caught and logged, so one bad receipt does not
                    // stop the receipt loop in onPurchaseUpdatesResponse.
                    try {

                        if (receipt.isCanceled()) {
                            cancelPurchase(receipt, userData.getUserId());
                        } else {
                            grantPurchase(receipt, userData);
                        }
                    } catch (Throwable th) {

                        Log.d("AMAZONAPPSTORE", "purchase error", th);
                    }

                }

                /**
                 * Looks up the stored record by receipt ID when the receipt has one, and otherwise
                 * takes the latest record for that user and SKU. It then writes a cancel date and
                 * calls onRevoked. Nothing happens when no record exists or when the record was
                 * already cancelled at or before now.
                 */
                private void cancelPurchase(final Receipt receipt, final String userId) {

                    String receiptId = receipt.getReceiptId();
                    EntitlementRecord record;
                    if (receiptId == null) {
                        // get the most recently purchased sku and user pair

                        record = dataSource.getLatestEntitlementRecordBySku(userId,
                                receipt.getSku());
                        receiptId = record.getReceiptId();
                    } else {
                        // get the purchase by receiptId
                        record = dataSource.getEntitlementRecordByReceiptId(receiptId);
                    }

                    if (record == null) {
                        // discard the cancellation, the purchase does not exist.

                        return;
                    }

                    // -1 means not cancelled. A record with a future cancel date falls through and
                    // is cancelled again. Example: stored cancel date an hour ahead and receipt
                    // cancel date null, so the record is updated to the current time.
                    if ((record.getCancelDate() != -1)
                            && (record.getCancelDate() <= System.currentTimeMillis())) {

                        return;
                    }

                    final long cancelDate =
                            receipt.getCancelDate() != null ? receipt.getCancelDate().getTime()
                                    : System.currentTimeMillis();
                    dataSource.cancelEntitlement(receiptId, cancelDate);


                    manager.getListener().onRevoked();
                }


                /**
                 * Stores -1 for a missing purchase date and for a receipt that is not cancelled,
                 * the same no-cancel value cancelPurchase checks. handleReceipt sends cancelled
                 * receipts to cancelPurchase, so when grantPurchase calls this, cancelTime is -1.
                 */
                private void recordEntitlement(final Receipt receipt, final String userId) {

                    final long purchaseTime =
                            receipt.getPurchaseDate() != null ? receipt.getPurchaseDate()
                                    .getTime() : -1;
                    final long cancelTime =
                            receipt.isCanceled() ? receipt.getCancelDate().getTime() : -1;

                    /**
                     * record entitlement purchase in local database
                     */
                    dataSource.insertOrUpdateEntitlementRecord(receipt.getReceiptId(), userId,
                            receipt.getSku(), purchaseTime, cancelTime);


                }


                void sendPurchaseRequest() {


                    // The request ID is only logged; the result arrives in onPurchaseResponse.
                    String requestId = PurchasingService.purchase(MySku.ALL_CATEGORIES_SKU.getSku()).toString();

                    Log.d("AMAZONAPPSTORE", "Doing purchase, request id " + requestId);

                }

                /**
                 * Closes the data source at most once and detaches this observer from its manager.
                 */
                void release() {

                    if (dataSource != null) {
                        closeDataSource();
                        dataSource = null;
                    }

                    manager = null;
                }

                void openDataSource() {
                    dataSource.open();
                }

                void closeDataSource() {
                    dataSource.close();
                }
            }


        }


    }
}
