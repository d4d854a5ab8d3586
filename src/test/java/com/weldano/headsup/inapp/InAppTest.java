/*
 * Tests InAppResponseHelper's reading of purchase bundles and InAppManager against billing binders
 * given to bindService: a purchase check asked before the bind completes, and a service whose
 * calls fail or refuse. Listener calls are counted in mReceived, which JUnit starts at zero in
 * each test's new instance.
 */
package com.weldano.headsup.inapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.weldano.headsup.HeadsUpTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InAppTest extends HeadsUpTestCase {

    /**
     * Builds a getPurchases-style answer: the response code plus the SKU list under
     * INAPP_PURCHASE_ITEM_LIST.
     */
    private static Bundle purchases(int responseCode, String... skus) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(skus)));
        return bundle;
    }

    @Test
    public void proVersionIsPurchasedOnlyWhenListedInAnOkResponse() {
        InAppResponseHelper helper = new InAppResponseHelper();
        // Needs response 0 and the pro SKU anywhere in the list; 6 or a bundle without keys gives
        // false.
        assertTrue(helper.isProVersionPurchased(purchases(0, "other", "headsup_pro_version")));
        assertFalse(helper.isProVersionPurchased(purchases(0, "other")));
        assertFalse(helper.isProVersionPurchased(purchases(6, "headsup_pro_version")));
        assertFalse(helper.isProVersionPurchased(new Bundle()));
    }

    /**
     * Index 0 counts onPurchasesReceived calls, index 1 onPurchasesError calls.
     */
    private final int[] mReceived = new int[2];

    private InAppManager manager(IInAppBillingService.Stub billing) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "BillingService"), billing);
        // The manager gets a set-up activity, and the listener is attached before onCreate, which
        // begins binding.
        InAppManager manager = new InAppManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.setPurchasesReceivedListener(new InAppManager.OnPurchasesReceivedListener() {
            @Override
            public void onPurchasesReceived(Bundle purchases) {
                mReceived[0]++;
            }

            @Override
            public void onPurchasesError() {
                mReceived[1]++;
            }
        });
        manager.onCreate();
        return manager;
    }

    @Test
    public void checkAskedWhileBindingRunsOnceBound() {
        InAppManager manager = manager(new BillingServiceStandIn(mApp));
        // Asked before the bind has been delivered, so nothing is received yet; the idle then
        // connects and the pending check runs once.
        manager.checkPurchase("headsup_pro_version");
        assertEquals(0, mReceived[0]);
        idle();
        assertEquals(1, mReceived[0]);
        manager.onDestroy();
        // After onDestroy no purchase intent is produced.
        assertNull(manager.getPurchaseIntent("headsup_pro_version"));
    }

    @Test
    public void failingBillingServiceReportsAnErrorAndNoBuyIntent() {
        InAppManager manager = manager(new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
                // A RemoteException from getPurchases is reported through onPurchasesError.
                throw new RemoteException("gone");
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // A non-zero response code from getBuyIntent makes getPurchaseIntent return null.
                Bundle refused = new Bundle();
                refused.putInt("RESPONSE_CODE", 7);
                return refused;
            }
        });
        // Idle first so the bind is complete when the check is asked.
        idle();
        manager.checkPurchase("headsup_pro_version");
        assertEquals(1, mReceived[1]);
        assertNull(manager.getPurchaseIntent("headsup_pro_version"));
    }
}
