/*
 * Base for the Robolectric tests, which reset the app's static caches before each test and take
 * the new Application as mApp. Its static helpers play the host: they install packages, answer
 * bindService with service binders, build StatusBarNotifications and run the main looper, then
 * read back text and heads-up windows. A test sets up packages and binders first, then creates the
 * activity or services, then idles so queued main-thread work runs before it inspects views.
 */
package com.weldano.headsup;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DateTimeView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.weldano.headsup.app.blacklist.AppBlacklistService;
import com.weldano.headsup.notifications.HeadsUpViewService;
import com.weldano.headsup.notifications.NotificationService;
import com.weldano.headsup.util.ViewHierarchyHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the host's part (installed apps, bound services, posted notifications) and the
 * resets that Robolectric's shared class loader needs between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HeadsUpTestCase {
    protected Application mApp;

    @Before
    public void resetStatics() throws Exception {
        // The app caches its context's preferences and the keyguard notifier in static fields,
        // which outlive the test that made them
        clearStatic("com.weldano.headsup.preference.BasePrefsEditor", "sPrefsCache");
        clearStatic("com.weldano.headsup.preference.BasePrefsResolver", "sPrefsCache");
        clearStatic("com.weldano.headsup.keyguard.KeyguardEventNotifier", "sInstance");
        // so does the platform's notification clock, registered with an old test's context
        ReflectionHelpers.<ThreadLocal<?>>getStaticField(DateTimeView.class, "sReceiverInfo").remove();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Nulls one static field found by class and field name; a missing class or field throws and
     * fails the test before it starts.
     */
    private static void clearStatic(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Registers an enabled package with the shadow package manager, labelled with the given text
     * rather than a resource.
     */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Binds the billing stand-in for the billing intent, as the Play Store is bound on a phone.
     */
    public static BillingServiceStandIn bindBillingStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn billing = new BillingServiceStandIn(app);
        // bindService is answered only for an intent matching this action and package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    /**
     * The system's part once notification access is given: the view and blacklist services are
     * created for NotificationService to bind, then the listener itself is bound.
     */
    public static NotificationService startNotificationService() {
        Application app = RuntimeEnvironment.getApplication();
        // Both services are created and their binders registered before NotificationService
        // exists, so any bind it makes for them can be answered.
        IBinder viewBinder = Robolectric.buildService(HeadsUpViewService.class).create().get().onBind(new Intent());
        AppBlacklistService blacklistService = Robolectric.buildService(AppBlacklistService.class).create().get();
        IBinder blacklistBinder = blacklistService.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HeadsUpViewService.class),
                new ComponentName(app, HeadsUpViewService.class), viewBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppBlacklistService.class),
                new ComponentName(app, AppBlacklistService.class), blacklistBinder);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // Bound with the listener action, the intent the platform uses for notification listeners.
        service.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
        // Lets connection callbacks queued during create and bind reach the service before it is
        // returned.
        idle();
        return service;
    }

    public static StatusBarNotification notification(String packageName, int id, String title, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        // The id goes into the extras and the request code, so notifications with different ids
        // carry distinct content intents.
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(packageName).putExtra("id", id);
        Notification n = new Notification.Builder(app)
                .setSmallIcon(R.drawable.ic_action_bar)
                .setContentTitle(title)
                .setContentText("Text of " + title)
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The caller's flags are added to the builder's, not put in their place; 0 leaves them
        // unchanged.
        n.flags |= flags;
        // Tag is null and uid, pid and score are 0; the package serves as both package and op
        // package.
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the main looper's clock ahead by the given time, running tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper until the condition holds: for work handed to real background threads.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of a 10 ms sleep, about 10 seconds, idling each time so results
        // posted back from the threads are run.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more so a condition still false after the last round fails the test.
        assertTrue(condition.call());
    }

    /**
     * All the texts a view shows, each followed by '|'.
     */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        for (View v : ViewHierarchyHelper.flattenViewsHierarchy(view)) {
            // Depth-first order, so a title Anna above a text 'Text of Anna' gives 'Anna|Text of
            // Anna|'; buttons count too, being TextViews.
            if (v instanceof TextView) texts.append(((TextView) v).getText()).append('|');
        }
        return texts.toString();
    }

    /**
     * The heads-up window's rows, each a NotificationContainer, in order; empty when no window.
     */
    public static List<ViewGroup> headsUpRows() {
        // Robolectric's shadow window manager keeps every view added to it, which is how the
        // windows are found.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        List<ViewGroup> rows = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The heads-up window is picked out by its TYPE_SYSTEM_ERROR window type; other
            // windows are skipped.
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                ViewGroup container = (ViewGroup) window;
                for (int i = 0; i < container.getChildCount(); i++) {
                    // Each child of the window wraps one row as its first child; a child that is
                    // not a ViewGroup throws ClassCastException.
                    rows.add((ViewGroup) ((ViewGroup) container.getChildAt(i)).getChildAt(0));
                }
            }
        }
        return rows;
    }
}
