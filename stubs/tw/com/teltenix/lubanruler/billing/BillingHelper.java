/*
 * Stand-in for the store's billing service (Google Play in-app billing), which can't be had here.
 * It answers unpaid: no purchases are owned, and the purchase flow reports 3 (billing
 * unavailable). Only a test's own call to setPurchaseResult or setOwnedPurchases changes that.
 */
package tw.com.teltenix.lubanruler.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished();
    }

    public interface InventoryListener {
        void onQueryFinished(List<Purchase> purchases);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(int result);
    }

    private static final int BILLING_UNAVAILABLE = 3;

    private static int purchaseResult = BILLING_UNAVAILABLE;
    private static List<Purchase> ownedPurchases = new ArrayList<>();

    /** For tests only: the result the next purchase flows report. */
    public static void setPurchaseResult(int result) {
        purchaseResult = result;
    }

    /** For tests only: the purchases that queryPurchases reports. */
    public static void setOwnedPurchases(List<Purchase> purchases) {
        ownedPurchases = new ArrayList<>(purchases);
    }

    public BillingHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished();
    }

    public void queryPurchases(InventoryListener listener) {
        listener.onQueryFinished(new ArrayList<>(ownedPurchases));
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseListener listener, String payload) {
        // Calls back at once with the preset result and ignores the activity, sku, item type,
        // request code and payload. A real purchase flow opens the store's purchase screen first.
        listener.onPurchaseFinished(purchaseResult);
    }

    /** No store activity is ever started, so no result is ever the store's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
