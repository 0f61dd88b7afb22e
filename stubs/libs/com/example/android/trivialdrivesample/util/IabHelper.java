// Stand-in for the in-app billing sample helper (com.example.android.trivialdrivesample.util): billing answers
// unpaid. No store is reached: setup succeeds, the inventory is empty and every purchase flow fails. Only test
// code (under src/test) may set testPaid, which makes the purchase flow succeed with a test purchase.
// Listeners are called on the main thread, after the call returns.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Set only by test code (src/test); the app never sets it. */
    public static boolean testPaid = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The key is ignored here, while the sample's helper keeps it to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {}

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * No check that setup has finished, unlike the sample's helper, which throws
     * IllegalStateException when called before startSetup.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                if (testPaid) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(context.getPackageName(), sku, "test-token-" + sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
                }
            }
        });
    }

    /**
     * Always false, since no purchase flow starts an activity here; the sample's helper returns
     * true for its own request code and completes the purchase there.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }
}
