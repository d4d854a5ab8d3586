/*
 * Drives the billing service for one activity. onCreate starts the bind through
 * InAppServiceHelper, which reports each status change back to this class, and checkPurchase and
 * getPurchaseIntent call the bound service directly. Purchase results and errors go to the
 * OnPurchasesReceivedListener. A check made while the bind is in progress is parked and re-run
 * from the status callback. Status changes are also passed on to an optional outside listener, and
 * onDestroy releases the bind made in onCreate.
 */
package com.weldano.headsup.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * In-app billing (API version 3) for one activity: binds the billing service between onCreate and
 * onDestroy, reads the purchases and asks for buy intents. A purchase check asked for while the
 * service is still binding runs once it is bound.
 */
public class InAppManager implements InAppServiceHelper.OnBillingServiceBindStatusListener {
    private static final String TAG = "HeadsUpInAppManager";
    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Item type for one-time products, as opposed to subscriptions.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Billing response code that means success.
     */
    private static final int RESPONSE_OK = 0;

    private final Activity mActivity;
    private final InAppServiceHelper mServiceHelper;
    /**
     * Optional; gets every bind status change after this class has seen it.
     */
    private InAppServiceHelper.OnBillingServiceBindStatusListener mBindStatusListener;
    private OnPurchasesReceivedListener mPurchasesReceivedListener;
    /**
     * Holds at most one waiting SKU, so a second check made while binding replaces the first.
     */
    private String mPendingSku;

    public InAppManager(Activity activity) {
        mActivity = activity;
        mServiceHelper = new InAppServiceHelper(activity);
        // Registers this object so that bind status changes come back to
        // onBillingServiceBindStatusChanged.
        mServiceHelper.setOnBillingServiceBindStatusListener(this);
    }

    public void onCreate() {
        mServiceHelper.bindService();
    }

    public void onDestroy() {
        mServiceHelper.unbindService();
    }

    public void setOnBillingServiceBindStatusListener(InAppServiceHelper.OnBillingServiceBindStatusListener l) {
        mBindStatusListener = l;
    }

    public void setPurchasesReceivedListener(OnPurchasesReceivedListener l) {
        mPurchasesReceivedListener = l;
    }

    public void checkPurchase(String sku) {
        IInAppBillingService service = mServiceHelper.getService();
        // No service means the bind is either still in progress or has not succeeded.
        if (service == null) {
            // Still binding, so the check is deferred until the status changes.
            if (mServiceHelper.getBindStatus() == InAppServiceHelper.STATUS_BINDING) {
                mPendingSku = sku;
            } else if (mPurchasesReceivedListener != null) {
                mPurchasesReceivedListener.onPurchasesError();
            }
            return;
        }
        try {
            // A null continuation token asks for the first page of owned items. The bundle goes to
            // the listener unchanged, response code included, so the receiver has to check that
            // code itself.
            Bundle purchases = service.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, null);
            if (mPurchasesReceivedListener != null) {
                mPurchasesReceivedListener.onPurchasesReceived(purchases);
            }
        } catch (RemoteException e) {
            // A remote failure is logged and then reported as a purchase error.
            Log.e(TAG, "Failed to read the purchases", e);
            if (mPurchasesReceivedListener != null) {
                mPurchasesReceivedListener.onPurchasesError();
            }
        }
    }

    /**
     * Returns null when the service is not bound or refuses to sell the item.
     */
    public PendingIntent getPurchaseIntent(String sku) {
        IInAppBillingService service = mServiceHelper.getService();
        // No bound service yet, so there is no intent to offer.
        if (service == null) return null;
        try {
            // The last argument is an empty developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mActivity.getPackageName(), sku,
                    ITEM_TYPE_INAPP, "");
            // The default of -1 makes a bundle without a response code count as a refusal.
            if (buyIntentBundle.getInt("RESPONSE_CODE", -1) == RESPONSE_OK) {
                // The PendingIntent that the caller starts to show the purchase screen.
                return buyIntentBundle.getParcelable("BUY_INTENT");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get the buy intent", e);
        }
        return null;
    }

    /**
     * Forwards each status to the outside listener first. For example, with SKU x parked, a change
     * from 1 to 2 re-runs the check against the now-bound service; a change from 1 to 0 re-runs it
     * and ends in onPurchasesError.
     */
    @Override
    public void onBillingServiceBindStatusChanged(int bindStatus) {
        if (mBindStatusListener != null) {
            mBindStatusListener.onBillingServiceBindStatusChanged(bindStatus);
        }
        // A check that waited for the bind runs now, or fails if the bind did
        if (mPendingSku != null && bindStatus != InAppServiceHelper.STATUS_BINDING) {
            String sku = mPendingSku;
            // Cleared before the re-run so the parked check runs only once.
            mPendingSku = null;
            checkPurchase(sku);
        }
    }

    /**
     * Gets the result of checkPurchase; onPurchasesError carries no bundle.
     */
    public interface OnPurchasesReceivedListener {
        void onPurchasesReceived(Bundle purchases);

        void onPurchasesError();
    }
}
