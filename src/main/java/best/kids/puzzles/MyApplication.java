/*
 * Connects to the store's billing service when the app starts, then fetches the remove_ads product
 * details and the owned in-app purchases. Purchases arrive in onPurchasesUpdated, either from the
 * purchase screen, through the listener set on the client, or from runOnResume's query. Only
 * purchases in the PURCHASED state count. Any not yet acknowledged are acknowledged first. Each
 * counted purchase sets a "purchased_<productId>" flag in Settings and then calls the registered
 * OnPurchaseUpdated callback. buyInApp relies on the product details having already arrived.
 */
package best.kids.puzzles;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import puzzles.engine.GalleryActivity;
import puzzles.engine.utils.Settings;

/** Holds the billing connection: the remove_ads product, its purchase and the owned products. */
public class MyApplication extends Application implements PurchasesUpdatedListener {

    /**
     * Called once for each recorded purchase, so a single query that returns several purchases
     * calls it several times.
     */
    public interface OnPurchaseUpdated {
        void update();
    }

    /**
     * Stays null until a details query succeeds; it then holds the list the store returned for the
     * single requested product, and buyInApp reads element 0.
     */
    public List<ProductDetails> productDetailsInAppList;
    private BillingClient billingClient;
    private OnPurchaseUpdated onPurchaseUpdated;

    @Override
    public void onCreate() {
        super.onCreate();
        // setListener(this) routes the results of launchBillingFlow to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The details and purchase queries start only on a successful setup. runOnResume
                // also returns early while the client is not ready, so calls made before this
                // point do nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    runOnResume();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Requests details for exactly one INAPP product, the id
     * GalleryActivity.REMOVE_ADS_PUCHASE_ID.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(GalleryActivity.REMOVE_ADS_PUCHASE_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Any non-OK response leaves the previous value, which is null when no earlier
                    // query succeeded.
                    productDetailsInAppList = list;
                }
            }
        });
    }

    /**
     * Opens the store's purchase screen for the first fetched product. The outcome comes back
     * later through onPurchasesUpdated, not as a return value. productDetailsInAppList must be
     * non-null and non-empty here.
     */
    public void buyInApp(Activity activity) {
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetailsInAppList.get(0))
                .build();
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams))
                .build());
    }

    /**
     * Holds one listener at a time: a later call replaces the earlier one, and null turns
     * notification off.
     */
    public void setOnPurchaseUpdated(OnPurchaseUpdated onPurchaseUpdated) {
        this.onPurchaseUpdated = onPurchaseUpdated;
    }

    /** Asks the store again for the owned products, as a purchase may have changed meanwhile. */
    public void runOnResume() {
        if (!billingClient.isReady()) {
            return;
        }
        // Sends the owned purchases through the same handler as new ones. Earlier purchases
        // therefore set their flags again, and unacknowledged ones get acknowledged.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                onPurchasesUpdated(billingResult, purchases);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows and a null list end here without any change.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (final Purchase purchase : purchases) {
            // Pending purchases are skipped; they count only on a later call where their state
            // reads PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.isAcknowledged()) {
                recordPurchase(purchase);
            } else {
                // The flag is set only once the acknowledgement succeeds. If it fails, a later
                // runOnResume finds the purchase unacknowledged again and retries.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            recordPurchase(purchase);
                        }
                    }
                });
            }
        }
    }

    /** What UnityAdsActivity.isItemPurchased reads. */
    private void recordPurchase(Purchase purchase) {
        // Sets one flag per product in the purchase. For remove_ads the key is "purchased_"
        // followed by that id.
        for (String productId : purchase.getProducts()) {
            Settings.setBoolean(this, "purchased_" + productId, true);
        }
        // The callback is optional; without one, only the flag changes.
        if (onPurchaseUpdated != null) {
            onPurchaseUpdated.update();
        }
    }
}
