/*
 * Stand-in for the Play Store's billing service binder, which the host binds for the billing
 * intent. It answers unpaid: getPurchases lists nothing bought until a test's own call to
 * markPurchased, and getBuyIntent gives a PendingIntent for a purchase screen that buys nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final ArrayList<String> mPurchasedSkus = new ArrayList<>();

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /**
     * For tests only.
     */
    public void markPurchased(String sku) {
        mPurchasedSkus.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle purchases = new Bundle();
        purchases.putInt("RESPONSE_CODE", 0);
        // The data and signature lists stay empty even with SKUs bought; the Play Store gives one
        // entry per item.
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mPurchasedSkus));
        purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return purchases;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
        purchaseScreen.setPackage("com.android.vending");
        purchaseScreen.putExtra("sku", sku);
        Bundle buyIntent = new Bundle();
        buyIntent.putInt("RESPONSE_CODE", 0);
        buyIntent.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return buyIntent;
    }
}
