/*
 * Connects the app to Google Play Billing, loads product details and existing purchases, and
 * switches the Main activity between its free and paid states. The constructor builds the product
 * id lists and the BillingClient. The client's async setup callback, onBillingSetupFinished, then
 * starts two product-detail queries and two purchase queries. Their results fill
 * fetchedProductInfoList and the static owned-id lists, and trigger makeFree, makePro or
 * makeSubscribed. Purchase sheets opened by requestPayment or requestSubPayment report back
 * through onPurchasesUpdated, which unlocks the UI and acknowledges the purchase. The pricing and
 * plan methods near the end read only what the queries have already stored, so they give empty,
 * null or zero results until Play has answered.
 */
package managers.other;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pelvinix.music_pitcher.BuildConfig;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import managers.UI.AlertHelper;

import objects.LifetimeOffer;
import objects.MobilePlanSnapshot;

/**
 * Acts as both the purchase listener and the connection-state listener of the single BillingClient
 * it creates, so every Play callback for this client arrives in one of the overrides below.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {

    public static String TAG = BillingHelper.class.getName();
    /**
     * Holds the activity weakly so this helper does not keep it alive. Every get() can return null
     * once the activity is gone, which is why most UI paths sit inside try blocks.
     */
    private WeakReference<Main> weakReference;
    /**
     * Stays null if the builder throws in initializeBillingClient. The request and query methods
     * dereference it without a check.
     */
    private BillingClient billingClient;
    
    // Product IDs
    private List<String> inApps;
    /**
     * Subscription ids to query. The list stays empty unless BuildConfig.RADIO adds the two radio
     * ids in the constructor.
     */
    private List<String> subs;
    /**
     * Filled only by onProductsFetched. Both product-detail callbacks append here, so it ends up
     * holding subscription and in-app details in whichever order the callbacks arrive. Every
     * lookup below scans it linearly by product id.
     */
    private final List<ProductDetails> fetchedProductInfoList = new ArrayList<>();
    /**
     * Appended to by handlePurchase for each newly completed purchase; it is not read anywhere in
     * this class.
     */
    private final List<Purchase> purchasedInfoList = new ArrayList<>();

    /**
     * Compared with Play product ids by equals, so these values must match the ids configured in
     * the Play Console exactly.
     */
    public static String pureInAppId = "432432432";
    public static String pureSubId = "monthly_sub";
    public static String pureSubAndInAppId = "sub432432432";

    public static String loveInAppId = "528528528";
    /**
     * Holds the same string as pureSubId, so in handlePurchase a purchase of that id is matched by
     * the loveSubId branch, which is tested first.
     */
    public static String loveSubId = "monthly_sub";
    public static String loveSubAndInAppId = "sub528528";

    public static String radioSubId = "radio_monthly_sub";
    public static String radioSubAndInAppId = "radio_sub432432432";

    /**
     * Ending the connection releases the Play service binding. Any pending async callbacks may
     * then not arrive, so this belongs in the activity's teardown only.
     */
    public void onDestroy() {
        // Clean up billing client
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Unlocks the paid UI on the activity: hides ads, restores free rotation and hides the pro
     * badges. It changes nothing in builds where both ADS and RADIO are false.
     */
    public void makePro() {
        Log.d(TAG, "makePro");

        try {

            // A null referent throws here, before anything is posted, and the outer catch swallows
            // it. Code inside the Runnable runs later on the UI thread, outside that catch.
            weakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (BuildConfig.ADS || BuildConfig.RADIO) {
                        weakReference.get().hideAdIfNeeded();

                        // Unless the user has stored the landscape_off flag, rotation is handed
                        // back to the user's choice. The pro state is what lifts the orientation
                        // lock.
                        if(!MusicService.localDataBase.getBoolean("landscape_off")) {
                            weakReference.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }

                        // The views are checked for null because this can run before the activity
                        // has inflated them, for example when the purchase query answers early
                        // during startup.
                        if(weakReference.get().menuView != null) {
                            weakReference.get().menuView.userDonated();
                            weakReference.get().menuView.configPro();
                        }

                        if(weakReference.get().toolbarHeaderView.equalizerPro != null) {
                            weakReference.get().toolbarHeaderView.equalizerPro.setVisibility(View.GONE);
                        }
                        if(weakReference.get().innerContainerView.equalizerPro != null) {
                            weakReference.get().innerContainerView.equalizerPro.setVisibility(View.GONE);
                        }

                        if(weakReference.get().toolbarHeaderView.castPro != null) {
                            weakReference.get().toolbarHeaderView.castPro.setVisibility(View.GONE);
                        }
                    }
                }
            });

        } catch (Exception ignored) {}
    }

    /**
     * Performs the paid-UI switch of makePro, then also tells the radio page about the
     * subscription.
     */
    public void makeSubscribed() {

        try {

            if (BuildConfig.ADS || BuildConfig.RADIO) {
                Log.d(TAG, "makeSubscribed");
                // makePro posts its own Runnable first. The UI thread queue runs posted Runnables
                // in order, so the pro UI is applied before radioPage.makeSubscribed.
                makePro();

                weakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // radioPage is null until the radio screen exists. The inner catch
                            // keeps a failure there on the UI thread from crashing the app.
                            if(weakReference.get().radioPage != null) {
                                weakReference.get().radioPage.makeSubscribed();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception ignored) {}
    }
    
    /**
     * Starts the one-time purchase flow for pureInAppId only. It returns false when the product
     * details have not been fetched yet, which is the case until onProductsFetched has run after
     * setup.
     */
    public boolean requestPayment() {
        String productId = pureInAppId;
        
        
        Log.d(TAG, "requestPayment: " + productId);

        // Find the requested product in the fetchedProductInfoList
        ProductDetails requestProductDetails = null;
        // Matches by exact product id. Example: with details for the two in-app ids loaded, the
        // entry whose id equals pureInAppId is chosen, and the loop stops at the first match.
        for (ProductDetails productDetails : fetchedProductInfoList) {
            if (productDetails.getProductId().equals(productId)) {
                requestProductDetails = productDetails;
                break;
            }
        }

        if (requestProductDetails == null) {
            Log.e(TAG, "Product details not found for: " + productId);
            return false;
        }

        // Prepare billing flow parameters
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(requestProductDetails)
                .build()
        );

        // One-time products need no offer token, unlike the subscription flow in
        // requestSubPayment.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();

        // Launch the billing flow
        return billingClient.launchBillingFlow(weakReference.get(), billingFlowParams).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Opens the subscription purchase sheet for the given id. It returns silently, with only a
     * log, when the details are missing or carry no offers.
     */
    public void requestSubPayment(String sku) {
        Log.d(TAG, "requestSubPayment: " + sku);

        // Find the requested product in the fetchedProductInfoList
        ProductDetails requestProductDetails = null;
        for (ProductDetails productDetails : fetchedProductInfoList) {
            if (productDetails.getProductId().equals(sku)) {
                requestProductDetails = productDetails;
                break;
            }
        }

        if (requestProductDetails == null) {
            Log.e(TAG, "Subscription product details not found for: " + sku);
            return;
        }

        // For subscriptions, we need to get the offer details
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = requestProductDetails.getSubscriptionOfferDetails();
        // getSubscriptionOfferDetails is empty or null for in-app products, so passing an in-app
        // id ends here.
        if (offerDetails == null || offerDetails.isEmpty()) {
            Log.e(TAG, "No subscription offers found for: " + sku);
            return;
        }

        // Use the first available offer
        ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(0);

        // Prepare billing flow parameters for subscription
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // Play Billing requires an offer token for subscription products. The token of the first
        // offer Play listed is used, whatever plan or trial that offer has.
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(requestProductDetails)
                        .setOfferToken(offerDetail.getOfferToken())
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(weakReference.get(), billingFlowParams);
    }

    /**
     * Unwraps nested ContextWrapper layers until it reaches an Activity. Example: a themed wrapper
     * around the activity returns that activity after one recursive step. A chain that ends in a
     * non-Activity, non-wrapper context gives null.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * Builds the product id lists and then the billing client. The order matters because
     * initializeBillingClient starts the connection, and the setup callback reads inApps and subs.
     */
    public BillingHelper(WeakReference<Main> ref) {

        try {
            weakReference = ref;

            // Both in-app ids are queried in every build flavour, independent of the RADIO flag.
            inApps = new ArrayList<>();
            inApps.add(pureInAppId);
            inApps.add(loveInAppId);

            subs = new ArrayList<>();

            // Debug logging for product configuration
            Log.d(TAG, "=== BillingHelper Configuration ===");
            Log.d(TAG, "BuildConfig.RADIO: " + BuildConfig.RADIO);
            Log.d(TAG, "BuildConfig.ALT: " + BuildConfig.ALT);
            Log.d(TAG, "BuildConfig.ADS: " + BuildConfig.ADS);

            // Only radio builds have subscription products to query. In other builds subs stays
            // empty.
            if (BuildConfig.RADIO) {
                subs.add(radioSubId);
                Log.d(TAG, "Added radio subscription: " + radioSubId);
                subs.add(radioSubAndInAppId);
                Log.d(TAG, "Added radio sub+inapp: " + radioSubAndInAppId);
            }

            Log.d(TAG, "Total subscription products configured: " + subs.size());
            
            // Any exception from here on is printed and swallowed, leaving billingClient possibly
            // null for the rest of the object's life.
            initializeBillingClient();
            

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }    }

    /**
     * Creates the BillingClient with this object as the purchase listener and then connects it.
     */
    private void initializeBillingClient() {
        Log.d(TAG, "=== initializeBillingClient called ===");
        try {
            // enablePendingPurchases lets Play deliver purchases in the PENDING state, which
            // handlePurchase answers with a waiting toast instead of unlocking.
            billingClient = BillingClient.newBuilder(weakReference.get())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            
            Log.d(TAG, "BillingClient created successfully");
            connectToBillingService();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create BillingClient: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts the async connection only when the client is not ready. Play then calls
     * onBillingSetupFinished on this object, and only that callback starts the queries.
     */
    private void connectToBillingService() {
        Log.d(TAG, "=== connectToBillingService called ===");
        Log.d(TAG, "Billing client ready status: " + billingClient.isReady());
        if (!billingClient.isReady()) {
            Log.d(TAG, "Starting billing client connection...");
            billingClient.startConnection(this);
        } else {
            Log.d(TAG, "Billing client already ready!");
        }
    }

    /**
     * Builds separate product lists for in-app and subscription ids and sends each in its own
     * query, sharing one callback. Each result is handed to onProductsFetched independently.
     */
    private void queryProductDetails() {
        try {
            Log.d(TAG, "=== Starting queryProductDetails ===");
            
            // Create product lists for subscriptions and in-app products
            List<QueryProductDetailsParams.Product> inAppProductList = new ArrayList<>();
            Log.d(TAG, "InApp products to query: " + inApps.size());
            for (String sku : inApps) {
                Log.d(TAG, "Adding InApp product: " + sku);
                inAppProductList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                );
            }
            Log.d(TAG, "Subscription inAppProductList: " + inAppProductList.size());

            List<QueryProductDetailsParams.Product> subProductList = new ArrayList<>();
            Log.d(TAG, "Subscription products to query: " + subs.size());
            for (String sku : subs) {
                Log.d(TAG, "Adding subscription product: " + sku);
                subProductList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                );
            }
            Log.d(TAG, "Subscription subProductList: " + subProductList.size());

            // allProducts receives only the subscription entries. The in-app list is sent in its
            // own query below, so each request carries a single product type.
            List<QueryProductDetailsParams.Product> allProducts = new ArrayList<>();

            allProducts.addAll(subProductList);
            Log.d(TAG, "Subscription allProducts: " + allProducts.size());

            // Build the query parameters
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(allProducts)
                .build();

            // The shared listener handles both queries. On OK it forwards the list to
            // onProductsFetched; on any other code it only logs, so a failed query leaves
            // fetchedProductInfoList without those products.
            Log.d(TAG, "About to call billingClient.queryProductDetailsAsync...");
            
            // Query product details
            ProductDetailsResponseListener onProductDetails = (billingResult, productDetailsList) -> {
                Log.d(TAG, "=== queryProductDetailsAsync CALLBACK RECEIVED ===");
                Log.d(TAG, "Query response code: " + billingResult.getResponseCode());
                Log.d(TAG, "Query debug message: " + billingResult.getDebugMessage());
                
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "✅ Query successful! Products returned: " + (productDetailsList != null ? productDetailsList.size() : "null"));
                    if (productDetailsList != null) {
                        Log.d(TAG, "Products in response:");
                        for (ProductDetails product : productDetailsList) {
                            Log.d(TAG, "  - " + product.getProductId() + " (type: " + product.getProductType() + ")");
                        }
                    } else {
                        Log.w(TAG, "productDetailsList is null!");
                    }
                    // productDetailsList can reach here as null, as the check above allows.
                    // onProductsFetched then throws on size() before its try block.
                    onProductsFetched(productDetailsList);
                } else {
                    Log.e(TAG, "❌ Failed to query product details!");
                    Log.e(TAG, "Response code: " + billingResult.getResponseCode());
                    Log.e(TAG, "Error message: " + billingResult.getDebugMessage());
                    
                    // Log specific error details
                    switch (billingResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            Log.e(TAG, "Play Store service is not connected");
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            Log.e(TAG, "Network connection is down");
                            break;
                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            Log.e(TAG, "Billing API version is not supported");
                            break;
                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            Log.e(TAG, "Requested product is not available for purchase");
                            break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            Log.e(TAG, "Invalid arguments provided to the API");
                            break;
                        case BillingClient.BillingResponseCode.ERROR:
                            Log.e(TAG, "Fatal error during the API action");
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            Log.e(TAG, "Requested feature is not supported");
                            break;
                        default:
                            Log.e(TAG, "Unknown error code: " + billingResult.getResponseCode());
                    }
                }
            };
            // Both calls return at once. The callbacks run later, in no guaranteed order between
            // the two queries.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, onProductDetails);
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(inAppProductList).build(), onProductDetails);
            
            Log.d(TAG, "queryProductDetailsAsync call completed (async callback pending)...");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live internal list rather than a copy, so callers see products that later
     * callbacks append. It returns null instead of an empty list while nothing has been fetched.
     */
    public List<ProductDetails> getAllProducts() {
        Log.d(TAG, "=== getAllProducts called ===");
        Log.d(TAG, "fetchedProductInfoList is null: " + (fetchedProductInfoList == null));
        Log.d(TAG, "fetchedProductInfoList size: " + (fetchedProductInfoList != null ? fetchedProductInfoList.size() : "null"));
        
        if (fetchedProductInfoList != null && !fetchedProductInfoList.isEmpty()) {
            Log.d(TAG, "Returning " + fetchedProductInfoList.size() + " products");
            for (ProductDetails product : fetchedProductInfoList) {
                Log.d(TAG, "Returning product: " + product.getProductId() + " (type: " + product.getProductType() + ")");
            }
            return fetchedProductInfoList;
        } else {
            Log.d(TAG, "Returning null - no products available");
            return null;
        }
    }

    /**
     * Asks Play for purchases the user already owns, one query per product type. Each OK result
     * goes to handlePurchases separately, and non-OK results are dropped without logging.
     */
    private void queryPurchases() {
        
        // Query for in-app purchases
        QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        
        billingClient.queryPurchasesAsync(inAppParams, (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchasesList, "inapp");
            } 
        });
        
        // Query for subscriptions
        QueryPurchasesParams subParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        
        billingClient.queryPurchasesAsync(subParams, (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchasesList, "subs");
            } 
        });
    }

    /**
     * Handles one owned-purchase query result: records the owned ids, acknowledges any
     * unacknowledged purchases and chooses between the subscribed and the free UI. The inapp and
     * subs queries each reach this separately.
     */
    private void handlePurchases(List<Purchase> purchasesList, String purchaseType) {
        Log.d(TAG, "checkSubAndInAppPurchases onSuccess");
        // Runs before the try, so the owned ids for this product type are recorded even if the UI
        // handling below throws. Once both types are recorded, entitlementReadyForAds becomes
        // true.
        recordOwned(purchasesList, purchaseType);

        try {
            Log.d(TAG, "Checking Purchases: " + purchasesList.size());
            
            for (Purchase purchase : purchasesList) {
                // Only PURCHASED entries count. PENDING ones are neither acknowledged nor able to
                // unlock anything here.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }
                    
                    // Handle the purchase based on product type
                    for (String productId : purchase.getProducts()) {
                        Log.d(TAG, "Checking Purchases sku - " + productId);
                        Log.d(TAG, "Checking Purchases purchased - YES");
                        // Check for specific subscription and inapp purchases
                        if (BuildConfig.RADIO) {
                            Log.d(TAG, "Checking Radio Subscription and InApp");
                            // Only the radio combined id unlocks from this restore path. It
                            // persists pro_activated and returns, so later purchases in the list
                            // are not examined and makeFree is skipped.
                            if (productId.equals(radioSubAndInAppId)) {
                                Log.d(TAG, "We have Radio Subscription and InApp");
                                MusicService.localDataBase.putBoolean("pro_activated", true);
                                makeSubscribed();
                                return;
                            }
                        }
                    }
                }
            }

            // Reached when no owned product matched above. This includes every non-radio build and
            // any owned id other than radioSubAndInAppId.
            Log.d(TAG, "makeFree - getAllPurchases none");
            makeFree();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Sends the acknowledgement for a purchase token. Play Billing reverses purchases left
     * unacknowledged, so both the restore path and the new-purchase path call this for
     * unacknowledged PURCHASED items.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        
        // The result is only logged. A failed acknowledgement is tried again the next time the
        // purchase is seen unacknowledged by handlePurchases or handlePurchase.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Purchase acknowledged successfully");
                } else {
                    Log.e(TAG, "Failed to acknowledge purchase: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Puts the app in its free state. In ADS builds it initialises ads on the UI thread; otherwise
     * it only logs. It does not reverse the UI changes made by makePro.
     */
    public void makeFree() {

        try {
            // The condition below only selects a log line and changes no state.
            boolean subscriptionActivated = BuildConfig.RADIO;

            // plain free version
            if (!subscriptionActivated && !MusicService.localDataBase.getBoolean("pro_activated")) {
                Log.d(TAG, "We have no Subscription and no InApp");
            }

            weakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Log.d(TAG, "makeFree?");
                        Log.d(TAG, "proActivated: " + BuildConfig.ADS);
                        boolean subscriptionActivated = BuildConfig.RADIO;
                        Log.d(TAG, "subscriptionActivated: " + subscriptionActivated);

                        // Ad setup must run on the UI thread, which is why it sits inside the
                        // posted Runnable.
                        if (BuildConfig.ADS) {
                            weakReference.get().initAdIfNeeded();
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            });

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    // =================================== BillingClientStateListener Implementation ===================================
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "=== onBillingSetupFinished called ===");
        Log.d(TAG, "Billing setup response code: " + billingResult.getResponseCode());
        Log.d(TAG, "Billing setup debug message: " + billingResult.getDebugMessage());
        
        // Queries start only after a successful setup. A failed setup only logs, so products and
        // purchases stay unloaded.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "✅ Billing client is ready - starting product queries");
            // Both methods return at once. Product details and owned purchases then arrive through
            // separate async callbacks in no fixed order.
            queryProductDetails();
            queryPurchases();
        } else {
            Log.e(TAG, "❌ Billing setup failed!");
            Log.e(TAG, "Response code: " + billingResult.getResponseCode());
            Log.e(TAG, "Debug message: " + billingResult.getDebugMessage());
            
            // Log specific error details
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    Log.e(TAG, "Play Store service is not connected now");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    Log.e(TAG, "Network connection is down");
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    Log.e(TAG, "Billing API version is not supported for the type requested");
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.e(TAG, "User pressed back or canceled a dialog");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    Log.e(TAG, "Invalid arguments provided to the API");
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    Log.e(TAG, "Fatal error during the API action");
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    Log.e(TAG, "Requested feature is not supported by Play Store");
                    break;
                default:
                    Log.e(TAG, "Unknown billing error code: " + billingResult.getResponseCode());
            }
        }
    }

    /**
     * Only logs the drop. Later calls such as launchBillingFlow then run against a disconnected
     * client.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected");
    }

    /**
     * Appends each returned product to fetchedProductInfoList. The price string computed per
     * product is used only for logging.
     */
    private void onProductsFetched(List<ProductDetails> productDetailsList) {
        Log.d(TAG, "=== onProductsFetched called ===");
        Log.d(TAG, "Products received: " + productDetailsList.size());
        
        try {
            for (ProductDetails productDetails : productDetailsList) {
                String productId = productDetails.getProductId();
                String productType = productDetails.getProductType();
                String price = "";
                
                Log.d(TAG, "Processing product: " + productId + " (type: " + productType + ")");
                
                // Get price based on product type
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    // One-time products carry a single offer with a formatted price.
                    // getOneTimePurchaseOfferDetails can be null, which leaves the logged price
                    // empty.
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        price = offerDetails.getFormattedPrice();
                    }
                    Log.d(TAG, "InApp product processed: " + productId);
                } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                    if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                        // Only the first offer's first phase is logged. For an offer that starts
                        // with a free trial, that logged price is the trial price, not the
                        // recurring one.
                        ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(0);
                        ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                        List<ProductDetails.PricingPhase> phases = pricingPhases.getPricingPhaseList();
                        if (!phases.isEmpty()) {
                            price = phases.get(0).getFormattedPrice();
                        }
                    }
                    Log.d(TAG, "Subscription product added to list: " + productId + " (price: " + price + ")");
                }
                // Added whatever its type, and with no duplicate check. Running the queries again
                // would append a second copy of each product.
                fetchedProductInfoList.add(productDetails);
                
                // Log product information
                Log.d(TAG, "Product fetched: " + productId);
                Log.d(TAG, "Product price: " + price);
            }
            
            Log.d(TAG, "Final fetchedProductInfoList size: " + fetchedProductInfoList.size());
            for (ProductDetails product : fetchedProductInfoList) {
                Log.d(TAG, "Final list contains: " + product.getProductId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onProductsFetched: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // =================================== PurchasesUpdatedListener Implementation ===================================
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Called by Play for flows launched through launchBillingFlow. Each delivered purchase is
        // handled on its own by handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle user cancellation
            Log.d(TAG, "User canceled purchase");
            // The toast needs the activity context from the weak reference. If the activity is
            // gone, the null context throws here, since there is no try around this callback.
            Toast.makeText(weakReference.get(), "Purchase canceled", Toast.LENGTH_SHORT).show();
        } else {
            // Handle error
            Log.e(TAG, "Purchase failed: " + billingResult.getDebugMessage());
            Toast.makeText(weakReference.get(), "Purchase failed: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlocks the app for a newly completed purchase, shows the thank-you view, then acknowledges
     * it. Pending purchases only get a toast and stay unacknowledged until a later update reports
     * them as PURCHASED.
     */
    private void handlePurchase(Purchase purchase) {

        try {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {


                // The thank-you view is shown once for each product id in the purchase, so a
                // multi-product purchase shows it several times.
                for (String productId: purchase.getProducts()) {
                    Log.d(TAG, "Purchase for 432: " + productId);


                    // The three combined ids are recognised only in radio builds, and these
                    // branches call makeSubscribed without setting pro_activated. In any other
                    // build those ids fall to the final else, which does set it.
                    if (BuildConfig.RADIO && productId.equals(radioSubAndInAppId)) {
                        Log.d(TAG, "Purchase Radio Subscription and InApp - " + productId);
                        makeSubscribed();

                        AlertHelper.showSubscriptionThankYouView(weakReference.get());

                    } else if (BuildConfig.RADIO && productId.equals(loveSubAndInAppId)) {
                        Log.d(TAG, "Purchase Subscription and InApp - " + productId);
                        makeSubscribed();

                        AlertHelper.showSubscriptionThankYouView(weakReference.get());

                    } else if (BuildConfig.RADIO && productId.equals(pureSubAndInAppId)) {
                        Log.d(TAG, "Purchase Subscription and InApp - " + productId);
                        makeSubscribed();

                        AlertHelper.showSubscriptionThankYouView(weakReference.get());

                    } else { if (productId.equals(loveSubId)) {

                        // Persisting pro_activated keeps the paid state recorded beyond this
                        // session, independent of the owned-id lists.
                        MusicService.localDataBase.putBoolean("pro_activated", true);
                        makeSubscribed();

                        AlertHelper.showSubscriptionThankYouView(weakReference.get());

                    } else if (productId.equals(pureSubId)) {
                            Log.d(TAG, "Purchase Subscription - " + productId);
                            MusicService.localDataBase.putBoolean("pro_activated", true);
                            makeSubscribed();
                            AlertHelper.showSubscriptionThankYouView(weakReference.get());

                        } else {
                            // Any PURCHASED id not matched above, such as either in-app id, is
                            // treated as a paid purchase, so every completed purchase ends in
                            // makeSubscribed.
                            Log.d(TAG, "Purchase In App - " + productId);
                            MusicService.localDataBase.putBoolean("pro_activated", true);
                            makeSubscribed();
                            AlertHelper.showSubscriptionThankYouView(weakReference.get());

                        }
                    }
                }

                // Acknowledge the purchase
                if (!purchase.isAcknowledged()) {
                    // Acknowledgement comes after the UI unlock. If the unlock throws, the catch
                    // below skips it, and the restore path in handlePurchases acknowledges the
                    // purchase later.
                    acknowledgePurchase(purchase);
                }
                // Add to purchased list
                purchasedInfoList.add(purchase);

            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Handle pending purchase
                Log.d(TAG, "Purchase is pending");
                Toast.makeText(weakReference.get(), "Purchase is pending. Please wait for completion.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    // =================================== Plan state for the paid side ===================================
    /** Owned product ids per purchase query, null until that query has answered. */
    private static volatile List<String> ownedSubs;
    /**
     * Static and volatile so readers on other threads see a fully built list. recordOwned always
     * replaces a list whole and never changes it after publishing.
     */
    private static volatile List<String> ownedInApps;

    /**
     * Collects the ids of PURCHASED entries and stores them for the given type. Example: subs
     * results with one PURCHASED purchase of radio_monthly_sub and one PENDING purchase set
     * ownedSubs to a one-element list. Any purchaseType other than "subs" writes ownedInApps.
     */
    private static void recordOwned(List<Purchase> purchasesList, String purchaseType) {
        // An OK result with no purchases still stores an empty list, which counts as answered for
        // entitlementReadyForAds, unlike null.
        List<String> owned = new ArrayList<>();
        for (Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                owned.addAll(purchase.getProducts());
            }
        }
        if ("subs".equals(purchaseType)) {
            ownedSubs = owned;
        } else {
            ownedInApps = owned;
        }
    }

    /** True once Play has answered both purchase queries, so the entitlement is known. */
    public static boolean entitlementReadyForAds() {
        // Stays false for good if either purchase query fails, because recordOwned is reached only
        // on an OK response.
        return ownedSubs != null && ownedInApps != null;
    }

    /** What Play reported as owned so far. */
    public static MobilePlanSnapshot currentPlanSnapshot() {
        // Each boolean says whether that query has answered, so a null list and an empty list stay
        // distinguishable. The last argument lists all eight configured ids, including the shared
        // monthly_sub id twice.
        return new MobilePlanSnapshot(ownedSubs != null, ownedSubs, ownedInApps != null, ownedInApps,
                Arrays.asList(pureInAppId, pureSubId, pureSubAndInAppId, loveInAppId, loveSubId,
                        loveSubAndInAppId, radioSubId, radioSubAndInAppId));
    }

    /** The subscription offers Play returned, one per offer of each product. */
    public List<BillingOfferLogic.SubOffer> subOffers() {
        // Rebuilt from fetchedProductInfoList on every call. It is empty until the subscription
        // details query has answered, and in builds that configure no subscription ids.
        List<BillingOfferLogic.SubOffer> offers = new ArrayList<>();
        for (ProductDetails details : fetchedProductInfoList) {
            // In-app products have no subscription offers and are skipped.
            if (details.getSubscriptionOfferDetails() == null) continue;
            for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                if (phases.isEmpty()) continue;
                // The last phase is the recurring price; a free phase before it is the trial.
                ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
                // A trial needs at least two phases with a zero-priced first phase. Example:
                // phases [free P1W, 4,990,000 micros P1M] give a recurring price of 4,990,000
                // micros, a trial of true and a trial period of P1W. A single-phase offer is never
                // a trial.
                boolean trial = phases.size() > 1 && phases.get(0).getPriceAmountMicros() == 0;
                // One SubOffer per offer, not per product, so a product with several offers
                // contributes several entries with the same product id.
                offers.add(new BillingOfferLogic.SubOffer(details.getProductId(), offer.getOfferToken(),
                        BillingOfferLogic.planTypeForPeriod(recurring.getBillingPeriod()), recurring.getBillingPeriod(),
                        recurring.getPriceAmountMicros(), recurring.getFormattedPrice(), recurring.getPriceCurrencyCode(),
                        trial, trial ? phases.get(0).getBillingPeriod() : null));
            }
        }
        return offers;
    }

    /**
     * Depends on subOffers, so it is false until subscription details have been fetched.
     */
    public boolean hasYearlyPlan() {
        return BillingOfferLogic.hasPlan(subOffers(), BillingOfferLogic.PlanType.YEARLY);
    }

    /** The shown (non-trial) price of the plan in micros, or 0 when the plan is not offered. */
    public long displayPriceMicros(BillingOfferLogic.PlanType plan) {
        // The 0 sentinel cannot be told apart from a plan whose recurring price really is zero
        // micros.
        BillingOfferLogic.SubOffer offer = BillingOfferLogic.displayOffer(subOffers(), plan);
        return offer == null ? 0L : offer.recurringPriceMicros;
    }

    /** The lifetime (one-time) product's price, or null while Play has not returned it. */
    public LifetimeOffer.Pricing lifetimePricing() {
        // Looks only for pureInAppId, not loveInAppId. Subscription entries are skipped because
        // their one-time offer details are null.
        for (ProductDetails details : fetchedProductInfoList) {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            // The offer null check guards against an entry with this id that lacks one-time offer
            // details.
            if (details.getProductId().equals(pureInAppId) && offer != null) {
                return new LifetimeOffer.Pricing(offer.getFormattedPrice(), null, false, null,
                        offer.getPriceAmountMicros(), null);
            }
        }
        return null;
    }

    /** Opens the purchase sheet for the lifetime product; false when it could not. */
    public boolean requestLifetimePayment() {
        // Delegates to requestPayment, which always targets pureInAppId, the same product
        // lifetimePricing prices.
        return requestPayment();
    }
}
