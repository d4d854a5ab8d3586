/*
 * Drives NotificationService end to end under Robolectric. Each test saves preferences, starts the
 * service, posts Mail notifications through the post helper, then checks one of these: the rows
 * from headsUpRows(), the window's layout parameters, intents started on the app, or the service's
 * active notifications. The touch, tap and swipe helpers build gestures as MotionEvent sequences.
 * Time moves on through idle, idleFor and idleUntil, so long presses, hiding and the in-app checks
 * get to run. The last two tests stage usage statistics and the usage-access app op, so the
 * no-heads-up checks see a chosen app in front.
 */
package com.weldano.headsup.notifications;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.weldano.headsup.HeadsUpTestCase;
import com.weldano.headsup.R;
import com.weldano.headsup.app.blacklist.AppBlacklistService;
import com.weldano.headsup.preference.HeadsUpPrefsEditor;
import com.weldano.headsup.preference.HeadsUpPrefsResolver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeadsUpPipelineTest extends HeadsUpTestCase {
    private static final String MAIL = "com.example.mail";
    private NotificationService mService;

    /**
     * Installs two apps before each test: Mail, the source of every posted notification, and Space
     * Game, the app the no-heads-up tests put in front.
     */
    @Before
    public void phone() {
        installApp(MAIL, "Mail");
        installApp("com.example.game", "Space Game");
    }

    /**
     * Registers the notification as active on the service's shadow before delivering it, so
     * getActiveNotifications lists it and later cancels have something to remove. idle() then lets
     * the posting work finish before the caller asserts.
     */
    private StatusBarNotification post(int id, String title, int flags) {
        StatusBarNotification sbn = notification(MAIL, id, title, flags);
        shadowOf(mService).addActiveNotification(sbn);
        mService.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /**
     * Reads the varargs in triples: action, x, and delay in ms after the shared down time. y is
     * fixed at 10 and meta state at 0. All events of one call share that down time, so they form a
     * single gesture.
     */
    private static void touch(View view, long... xAndDelay) {
        long downTime = SystemClock.uptimeMillis();
        for (int i = 0; i < xAndDelay.length; i += 3) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + xAndDelay[i + 2],
                    (int) xAndDelay[i], xAndDelay[i + 1], 10, 0));
        }
    }

    private static void tap(View view, long at) {
        // A down and an up at x 10, 10 ms apart, starting `at` ms after the down time. Two calls
        // 100 ms apart make a double tap.
        touch(view, MotionEvent.ACTION_DOWN, 10, at, MotionEvent.ACTION_UP, 10, at + 10);
    }

    private static void swipe(View view, long toX) {
        // Four events 20 ms apart, starting from x 150. For toX 200 the x values are 150, 250,
        // 350, 350; for toX -200 they are 150, 50, -50, -50.
        touch(view, MotionEvent.ACTION_DOWN, 150, 0, MotionEvent.ACTION_MOVE, 150 + toX / 2, 20,
                MotionEvent.ACTION_MOVE, 150 + toX, 40, MotionEvent.ACTION_UP, 150 + toX, 60);
        // The assertions after each swipe expect the row already changed, so a second of clock
        // time runs here first.
        idleFor(1000);
    }

    private Intent openedIntent() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void notificationShowsAsHeadsUpAndGoesWithIt() {
        mService = startNotificationService();
        StatusBarNotification sbn = post(1, "Hello there", 0);
        List<ViewGroup> rows = headsUpRows();
        assertEquals(1, rows.size());
        assertTrue(texts(rows.get(0)).contains("Hello there|Text of Hello there|"));
        // The row's grandparent is the view that holds the window layout parameters.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ((View) rows.get(0).getParent().getParent()).getLayoutParams();
        // Expected y is minus a fifth of the display height. For 1920 pixels: (int) (-0.2f * 1920)
        // = -384.
        assertEquals((int) (-0.2f * mApp.getResources().getDisplayMetrics().heightPixels), params.y);

        mService.onNotificationRemoved(sbn);
        idle();
        assertEquals(0, headsUpRows().size());
    }

    @Test
    public void removalBeforeTheViewServiceConnectsIsNotShownLater() {
        HeadsUpPrefsEditor.saveMaxNotifications(3);
        startNotificationService();
        // a listener started again gets notifications before its view service connects
        mService = Robolectric.buildService(NotificationService.class).get();
        mService.onCreate();
        StatusBarNotification first = notification(MAIL, 1, "First", 0);
        mService.onNotificationPosted(first);
        mService.onNotificationPosted(notification(MAIL, 2, "Second", 0));
        mService.onNotificationRemoved(first);
        idle();
        post(3, "Third", 0);
        // With room for three, two rows means Second and Third show, and First, removed while
        // disconnected, never appears.
        assertEquals(2, headsUpRows().size());
    }

    @Test
    public void tapOpensContentIntentAndHidesHeadsUp() {
        mService = startNotificationService();
        post(1, "Tap me", 0);
        tap(headsUpRows().get(0), 0);
        idle();
        // The started activity's "id" extra must equal the tapped notification's id, 1.
        assertEquals(1, openedIntent().getIntExtra("id", 0));
        assertEquals(0, headsUpRows().size());
    }

    @Test
    public void doubleTapOpensOnlyWithItsSetting() {
        HeadsUpPrefsEditor.saveShouldOpenOnDoubleTap(true);
        mService = startNotificationService();
        post(2, "Double", 0);
        View row = headsUpRows().get(0);
        // With the double-tap setting on, a lone tap opens nothing.
        tap(row, 0);
        assertNull(openedIntent());
        // Down at 100 ms and up at 110 ms of the same down time, soon enough after the first tap
        // to count as the second.
        tap(row, 100);
        idle();
        assertEquals(2, openedIntent().getIntExtra("id", 0));
    }

    @Test
    public void swipeInDismissDirectionCancelsOtherWayOnlyHides() {
        HeadsUpPrefsEditor.saveMaxNotifications(2);
        mService = startNotificationService();
        post(1, "First", 0);
        post(2, "Second", 0);
        // A rightward swipe removes the row, but both notifications stay active, so this direction
        // only hides.
        swipe(headsUpRows().get(0), 200);
        assertEquals(1, headsUpRows().size());
        assertEquals(2, mService.getActiveNotifications().length);

        // The leftward swipe on the remaining row, Second, cancels it and leaves only id 1 active.
        swipe(headsUpRows().get(0), -200);
        assertEquals(1, mService.getActiveNotifications().length);
        assertEquals(1, mService.getActiveNotifications()[0].getId());
    }

    @Test
    public void longPressIgnoreBlacklistsTheApp() {
        mService = startNotificationService();
        post(1, "Long", 0);
        // A down with no up, followed by a second of idle time, so the press lasts long enough to
        // open the popup menu.
        touch(headsUpRows().get(0), MotionEvent.ACTION_DOWN, 10, 0);
        idleFor(1000);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Clicks the ignore item through the shadow's listener, as a real menu click would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_ignore));
        idle();
        assertTrue(HeadsUpPrefsResolver.isInBlacklist(MAIL));
        assertEquals(0, headsUpRows().size());
    }

    @Test
    public void liveSettingsReachTheWindow() {
        mService = startNotificationService();
        post(1, "One", 0);
        post(2, "Two", 0);
        HeadsUpPrefsEditor.saveDefaultAlpha(40);
        // A saved alpha of 40 reaches the shown row as 0.4 without any repost.
        assertEquals(0.4f, headsUpRows().get(0).getAlpha(), 0.001f);
        HeadsUpPrefsEditor.saveOffset(100);
        View window = (View) headsUpRows().get(0).getParent().getParent();
        // After offset 100 is saved, y is minus half the display height: -960 for 1920 pixels.
        assertEquals(-mApp.getResources().getDisplayMetrics().heightPixels / 2,
                ((WindowManager.LayoutParams) window.getLayoutParams()).y);

        HeadsUpPrefsEditor.saveMaxNotifications(3);
        post(3, "Three", 0);
        // Lowering the maximum from 3 to 1 must trim the three shown rows to one.
        HeadsUpPrefsEditor.saveMaxNotifications(1);
        idle();
        assertEquals(1, headsUpRows().size());

        post(4, "Ongoing", Notification.FLAG_ONGOING_EVENT);
        assertEquals(1, headsUpRows().size());
        HeadsUpPrefsEditor.saveShouldShowOngoing(true);
        // Reposting after ongoing events are allowed must put Ongoing in the only row.
        post(4, "Ongoing", Notification.FLAG_ONGOING_EVENT);
        assertTrue(texts(headsUpRows().get(0)).contains("Ongoing"));
    }

    @Test
    public void screenEventsHideSecureHeadsUpsWhileLocked() {
        HeadsUpPrefsEditor.saveLockscreenHeadsUpEnabled(false);
        KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(KeyguardManager.class);
        // A locked keyguard with lockscreen heads-ups disabled must hold the notification back.
        shadowOf(keyguard).setKeyguardLocked(true);
        mService = startNotificationService();
        post(1, "Secret", 0);
        assertEquals(0, headsUpRows().size());

        shadowOf(keyguard).setKeyguardLocked(false);
        // Unlocking plus a user-present broadcast must bring the held notification into view.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(1, headsUpRows().size());

        shadowOf(keyguard).setKeyguardLocked(true);
        // Screen off while locked must hide it again.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(0, headsUpRows().size());
    }

    private void inFront(String packageName, long time) {
        // Adds a usage record that ends, and was last used, at time. The tests give each newer
        // record a larger time (now, now + 1, now + 2), so the latest call decides which app
        // counts as in front.
        shadowOf((UsageStatsManager) mApp.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(time - 5000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    private AppOpsManager gameInFrontWithUsageAccess() {
        // Turns on the no-heads-up service, lists the game, and grants the usage-stats app op for
        // this app's own uid and package.
        HeadsUpPrefsEditor.saveNoHeadsUpServiceEnabled(true);
        HeadsUpPrefsEditor.addToNoHeadsUpAppsList("com.example.game");
        AppOpsManager appOps = (AppOpsManager) mApp.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mApp.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        inFront("com.example.game", System.currentTimeMillis());
        return appOps;
    }

    @Test
    public void noHeadsUpWhileChosenAppIsInFront() throws Exception {
        AppOpsManager appOps = gameInFrontWithUsageAccess();
        long now = System.currentTimeMillis();
        mService = startNotificationService();
        post(1, "Hidden in game", 0);
        // The row shows at first even with the game in front. Hiding follows only after the
        // screen-on broadcast and idle time.
        assertEquals(1, headsUpRows().size());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(1000);
        // Waits until a check hides the row instead of assuming how many runs that takes.
        idleUntil(() -> headsUpRows().isEmpty());

        // A Mail record 1 ms newer puts Mail in front, and the row must come back.
        inFront(MAIL, now + 1);
        idleFor(1000);
        idleUntil(() -> headsUpRows().size() == 1);

        // usage access taken away while hidden: heads-up shows again
        inFront("com.example.game", now + 2);
        idleFor(1000);
        idleUntil(() -> headsUpRows().isEmpty());
        // Usage access is revoked while the game is in front and the row is hidden.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mApp.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        idle();
        assertEquals(1, headsUpRows().size());
    }

    @Test
    public void stoppedChecksPostNoMoreEvenWithATaskRunning() {
        gameInFrontWithUsageAccess();
        // check tasks wait here, still running, until the test runs them
        List<Runnable> running = new ArrayList<>();
        // Every AsyncTask is queued in running instead of executed.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        AppBlacklistService checks = Robolectric.buildService(AppBlacklistService.class).create().get();
        // Binding starts the checks; after a second, exactly one check task is queued.
        checks.onBind(new Intent());
        idleFor(1000);
        assertEquals(1, running.size());
        // Stops before the queued task runs, so that task runs after stopping.
        checks.stopChecking();
        running.get(0).run();
        idleFor(5000);
        // Still one entry after five seconds: the stopped task queued no follow-up check.
        assertEquals(1, running.size());
        // The stopped check must also leave the heads-up visible.
        assertTrue(checks.isHeadsUpVisible());
    }
}
