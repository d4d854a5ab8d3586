/*
 * Decides from a getPurchases bundle whether the pro version SKU is owned. A missing or non-zero
 * response code means not owned; otherwise the owned item list must contain that SKU.
 */
package com.weldano.headsup.inapp;

import android.os.Bundle;

import java.util.List;

/**
 * Reads the billing service's getPurchases answer.
 */
public class InAppResponseHelper {
    private static final String PRO_VERSION_SKU = "headsup_pro_version";

    public boolean isProVersionPurchased(Bundle purchases) {
        if (purchases.getInt("RESPONSE_CODE", -1) != 0) return false;
        List<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        return items != null && items.contains(PRO_VERSION_SKU);
    }
}
