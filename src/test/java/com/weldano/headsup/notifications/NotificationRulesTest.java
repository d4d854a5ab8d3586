/*
 * Mixes direct checks on Notifications and NotificationServiceCore with runs through a started
 * NotificationService. There the post helper delivers via onNotificationPosted and idles before
 * rows are read. Preferences are saved before the service starts or between posts, and the effect
 * is read from the row count, row texts, row identity or returned flags.
 */
package com.weldano.headsup.notifications;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import com.weldano.headsup.HeadsUpTestCase;
import com.weldano.headsup.R;
import com.weldano.headsup.preference.HeadsUpPrefsEditor;
import com.weldano.headsup.preference.HeadsUpPrefsResolver;
import com.weldano.headsup.util.SimpleTime;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the heads-up pipeline: the bounded list, the filters, the secure flag, the
 * auto-dismiss timer and how the view service keeps its rows.
 */
public class NotificationRulesTest extends HeadsUpTestCase {
    private NotificationService mService;

    private static NotificationModel model(int id, String title) {
        return new NotificationModel(notification("com.example.mail", id, title, 0));
    }

    private void post(String packageName, int id, String title) {
        mService.onNotificationPosted(notification(packageName, id, title, 0));
        idle();
    }

    @Test
    public void boundedListUpdatesInPlaceEvictsOldestAndShrinksToTheNewest() {
        // Capacity 2; each entry's tag reads package/id.
        Notifications list = new Notifications(2);
        list.pushNotification(model(1, "a"));
        list.pushNotification(model(2, "b"));
        // Reposting id 1 updates its entry in place: the count stays 2 and it keeps index 0.
        list.pushNotification(model(1, "a2"));
        assertEquals(2, list.getCount());
        assertEquals("com.example.mail/1", list.getNotification(0).getHeadsUpTag());

        // Id 1, oldest by first arrival despite its update, is evicted, leaving 2 then 3.
        list.pushNotification(model(3, "c"));
        assertEquals("com.example.mail/2", list.getNotification(0).getHeadsUpTag());
        assertEquals("com.example.mail/3", list.getNotification(1).getHeadsUpTag());

        // Growing drops nothing and returns false. Shrinking to 1 drops entries, returns true and
        // keeps the newest, id 3.
        assertFalse(list.setCapacity(5));
        assertTrue(list.setCapacity(1));
        assertEquals(1, list.getCount());
        assertEquals("com.example.mail/3", list.getNotification(0).getHeadsUpTag());
        assertFalse(list.removeNotification("com.example.mail/9"));
    }

    @Test
    public void whiteAndBlackListModesFilterBySource() {
        HeadsUpPrefsEditor.saveMaxNotifications(5);
        HeadsUpPrefsEditor.addToBlacklist("com.example.spam");
        mService = startNotificationService();
        post("com.example.spam", 1, "Spam");
        post("com.example.mail", 2, "Mail");
        // Mode 0 blocks the blacklisted spam package and shows Mail: one row.
        assertEquals(1, headsUpRows().size());

        // Mode 1 admits only whitelisted packages.
        HeadsUpPrefsEditor.saveAppFilteringMode(1);
        HeadsUpPrefsEditor.addToWhitelist("com.example.spam");
        idle();
        post("com.example.spam", 3, "Spam");
        post("com.example.mail", 4, "Mail");
        // One row holding Spam means Mail id 4 was filtered, and the earlier Mail row no longer
        // shows either.
        assertEquals(1, headsUpRows().size());
        assertTrue(texts(headsUpRows().get(0)).contains("Spam"));

        HeadsUpPrefsEditor.saveAppFilteringMode(0);
        post("com.example.mail", 5, "Mail");
        // Back in mode 0, Mail shows again beside the Spam row: two rows.
        assertEquals(2, headsUpRows().size());
    }

    private int shownWithQuietHours(int startFromNow, int endFromNow) {
        Calendar calendar = Calendar.getInstance();
        // Current time as minutes since midnight.
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Adding 1440 before the modulo keeps negative offsets in range. At 00:30, now is 30, and
        // start -60 gives (30 - 60 + 1440) % 1440 = 1410, which is 23:30.
        int start = (now + startFromNow + 1440) % 1440;
        int end = (now + endFromNow + 1440) % 1440;
        HeadsUpPrefsEditor.saveQuietHoursEnabled(true);
        HeadsUpPrefsEditor.saveStartQuietHoursTime(new SimpleTime(start / 60, start % 60));
        HeadsUpPrefsEditor.saveEndQuietHoursTime(new SimpleTime(end / 60, end % 60));
        mService = startNotificationService();
        post("com.example.mail", 1, "Quiet?");
        return headsUpRows().size();
    }

    @Test
    public void quietHoursWithinTheDayBlock() {
        // A window from an hour ago to an hour ahead contains now.
        assertEquals(0, shownWithQuietHours(-60, 60));
    }

    @Test
    public void quietHoursPastMidnightBlock() {
        // from an hour ago round the clock to two hours ago: every minute but that hour
        assertEquals(0, shownWithQuietHours(-60, -120));
    }

    @Test
    public void quietHoursOutsideTheWindowOrEqualEndsShow() {
        // A window from one to two hours ahead leaves now outside.
        assertEquals(1, shownWithQuietHours(60, 120));
        // Start equal to end must not block: Equal shows.
        HeadsUpPrefsEditor.saveEndQuietHoursTime(HeadsUpPrefsResolver.getStartQuietHoursTime());
        post("com.example.mail", 2, "Equal");
        assertTrue(texts(headsUpRows().get(0)).contains("Equal"));
    }

    @Test
    public void secureFlagFollowsLockscreenListsOfTheMode() {
        // Mode 0 with empty lists: not secure.
        assertFalse(NotificationServiceCore.isPackageNotificationsSecure("com.example.mail"));
        HeadsUpPrefsEditor.addToLockscreenBlacklist("com.example.mail");
        assertTrue(NotificationServiceCore.isPackageNotificationsSecure("com.example.mail"));
        HeadsUpPrefsEditor.saveAppFilteringMode(1);
        // In mode 1, a package missing from the lockscreen whitelist is secure.
        assertTrue(NotificationServiceCore.isPackageNotificationsSecure("com.example.game"));
        HeadsUpPrefsEditor.addToLockscreenWhitelist("com.example.game");
        assertFalse(NotificationServiceCore.isPackageNotificationsSecure("com.example.game"));
        HeadsUpPrefsEditor.saveLockscreenHeadsUpEnabled(false);
        // With lockscreen heads-ups disabled, even a whitelisted package is secure.
        assertTrue(NotificationServiceCore.isPackageNotificationsSecure("com.example.game"));
    }

    @Test
    public void autoDismissIsReArmedByARepost() {
        HeadsUpPrefsEditor.saveEnableAutoDismiss(true);
        HeadsUpPrefsEditor.saveAutoDismissTime(5000);
        mService = startNotificationService();
        post("com.example.mail", 1, "First");
        idleFor(3000);
        // Repost at 3000 ms. At 6000 the row is still there, past the first 5000 ms deadline, so
        // the repost restarted the timer; by 8500 the new deadline of 8000 has passed.
        post("com.example.mail", 1, "Again");
        idleFor(3000);
        assertEquals(1, headsUpRows().size());
        idleFor(2500);
        assertEquals(0, headsUpRows().size());
    }

    @Test
    public void viewServiceUpdatesInPlaceRecreatesForNewLayoutAndRemovesRows() {
        HeadsUpPrefsEditor.saveMaxNotifications(3);
        mService = startNotificationService();
        post("com.example.mail", 1, "Old title");
        post("com.example.mail", 2, "Other");
        ViewGroup first = headsUpRows().get(0);
        post("com.example.mail", 1, "New title");
        // The same row object, with new text: an update in place.
        assertSame(first, headsUpRows().get(0));
        assertTrue(texts(first).contains("New title"));

        Notification big = new Notification.Builder(mApp).setSmallIcon(R.drawable.ic_action_bar)
                .setContentTitle("Big").setStyle(new Notification.BigTextStyle().bigText("Long text")).build();
        // Same package and id 1, but a big-text style; tag null, and uid, pid, score and post time
        // all 0.
        mService.onNotificationPosted(new StatusBarNotification("com.example.mail",
                "com.example.mail", 1, null, 0, 0, 0, big, Process.myUserHandle(), 0));
        idle();
        // Two rows, so id 1 was replaced, not added.
        assertEquals(2, headsUpRows().size());
        // Id 1's row is now second and a new object: the changed layout rebuilt it after Other
        // instead of reusing it.
        assertNotSame(first, headsUpRows().get(1));
        assertTrue(texts(headsUpRows().get(1)).contains("Long text"));

        // A fresh StatusBarNotification with the same package and id is enough to remove the row.
        mService.onNotificationRemoved(notification("com.example.mail", 2, "Other", 0));
        idle();
        assertEquals(1, headsUpRows().size());
    }
}
