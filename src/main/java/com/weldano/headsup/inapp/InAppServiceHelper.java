/*
 * Binds the billing service with an explicit action and package, and tracks a three-state bind
 * status that the ServiceConnection callbacks update. Each change made through setBindStatus is
 * passed to the single registered listener. unbindService resets the state without telling the
 * listener. getService is non-null only between a connection that delivered a billing binder and
 * the next disconnect or unbind.
 */
package com.weldano.headsup.inapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Binds the Play Store's in-app billing service and tells its bind status: 0 not bound, 1 binding,
 * 2 bound.
 */
public class InAppServiceHelper {
    static final int STATUS_NOT_BOUND = 0;
    static final int STATUS_BINDING = 1;
    static final int STATUS_BOUND = 2;

    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Setting the package makes the service intent explicit, which bindService requires from
     * Lollipop on.
     */
    private static final String BILLING_PACKAGE = "com.android.vending";

    private final Context mContext;
    private IInAppBillingService mService;
    /**
     * Starts as not bound until bindService is called.
     */
    private int mBindStatus = STATUS_NOT_BOUND;
    private OnBillingServiceBindStatusListener mBindStatusListener;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns null for a null binder.
            mService = IInAppBillingService.Stub.asInterface(service);
            // A connection without a billing binder is no billing service
            setBindStatus(mService != null ? STATUS_BOUND : STATUS_NOT_BOUND);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away while the bind is still registered;
            // Android may reconnect later, which calls onServiceConnected again.
            mService = null;
            setBindStatus(STATUS_NOT_BOUND);
        }
    };

    public InAppServiceHelper(Context context) {
        mContext = context;
    }

    public void setOnBillingServiceBindStatusListener(OnBillingServiceBindStatusListener l) {
        mBindStatusListener = l;
    }

    public void bindService() {
        Intent intent = new Intent(BILLING_ACTION);
        intent.setPackage(BILLING_PACKAGE);
        // bindService returns false when no matching service is found or binding is not allowed.
        // For example, with no Play Store installed the status goes straight to 0 and the listener
        // hears 0.
        boolean binding = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        setBindStatus(binding ? STATUS_BINDING : STATUS_NOT_BOUND);
    }

    public void unbindService() {
        // Only unbinds if a bind was started, because unbinding a connection that was never bound
        // throws IllegalArgumentException.
        if (mBindStatus != STATUS_NOT_BOUND) {
            mContext.unbindService(mServiceConnection);
        }
        mService = null;
        // Set directly rather than through setBindStatus, so the listener is not told about an
        // unbind.
        mBindStatus = STATUS_NOT_BOUND;
    }

    public IInAppBillingService getService() {
        return mService;
    }

    public int getBindStatus() {
        return mBindStatus;
    }

    /**
     * Stores the status before notifying, so a listener that calls getBindStatus already sees the
     * new value.
     */
    private void setBindStatus(int bindStatus) {
        mBindStatus = bindStatus;
        if (mBindStatusListener != null) {
            mBindStatusListener.onBillingServiceBindStatusChanged(bindStatus);
        }
    }

    public interface OnBillingServiceBindStatusListener {
        void onBillingServiceBindStatusChanged(int bindStatus);
    }
}
